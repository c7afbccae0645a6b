/*
 * Carries the fields of a card transaction between Android components as a Parcelable.
 * writeToParcel writes every field, and CREATOR reads the fields back in the same order into a
 * fresh instance. All fields are public; amount fields default to "0.00", the other strings to
 * empty, and the two booleans travel as ints.
 */
package com.privimex.mswipe.voidsale;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable model holding the values of a transaction.
 */
public class TransactionData  implements Parcelable {
    /**
     * Amounts are kept as strings, not numbers.
     */
    public String  mBaseAmount="0.00",
    mTipAmount="0.00",
    mSaleCashAmount="0.00",
    mTotAmount="0.00",
    mReceipt="",
    mPhoneNo="",
    mEmail="",
    mNotes="";
    public boolean isAmexCard=false;
    public String mAmexSecurityCode ="",
    mEmiPeriod ="",
    mEmiBankCode ="",
    mConvenienceAmount="0.00",
    mServiceTaxamount="0.00",
    mCardFirstSixDigit ="",
    mVoidAmount="0.00",
    mDate="",
    mSelectedDate="",
    mLast4Digits="",
    mStandId="",
    mVoucherNo="",
    mAuthCode="",
    mRRNo="",
    mPrismInvoiceNo="",
    mInvoiceNo="",
    mChequeNo="";
    public boolean mIsSignatureRequired=false;
    public String
        mExtra1 ="",
        mExtra2 ="",
        mExtra3 ="";
    /**
     * No-argument constructor used by createFromParcel, which then overwrites every field.
     */
    public TransactionData(){}
    /**
     * No file descriptors are written, so 0 is returned.
     */
    public int describeContents() {
        return 0;
    }

    // Write order must match the read order in CREATOR.createFromParcel
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBaseAmount);
        dest.writeString(mTipAmount);
        dest.writeString(mSaleCashAmount);
        dest.writeString(mTotAmount);
        dest.writeString(mReceipt);
        dest.writeString(mPhoneNo);
        dest.writeString(mEmail);
        dest.writeString(mNotes);
        // The boolean is written as 1 or 0; the reader treats any non-zero value as true.
        dest.writeInt(isAmexCard?1:0);
        dest.writeString(mAmexSecurityCode);
        dest.writeString(mConvenienceAmount);
        dest.writeString(mServiceTaxamount);
        // The write order differs from the declaration order (mInvoiceNo comes here, the EMI and
        // card-prefix fields come last), so a new field must be added at the same position in both
        // methods.
        dest.writeString(mInvoiceNo);
        dest.writeString(mVoidAmount);
        dest.writeString(mDate);
        dest.writeString(mSelectedDate);
        dest.writeString(mLast4Digits);
        dest.writeString(mStandId);
        dest.writeString(mVoucherNo);
        dest.writeString(mAuthCode);
        dest.writeString(mRRNo);
        dest.writeString(mPrismInvoiceNo);
        dest.writeString(mChequeNo);
        dest.writeInt(mIsSignatureRequired ? 1 : 0);
        dest.writeString(mExtra1);
        dest.writeString(mExtra2);
        dest.writeString(mExtra3);
        dest.writeString(mEmiPeriod);
        dest.writeString(mEmiBankCode);
        dest.writeString(mCardFirstSixDigit);
    }

    public static final Parcelable.Creator<TransactionData> CREATOR = new Parcelable.Creator<TransactionData>() {
        // Builds a default instance and overwrites each field in write order; a string written as
        // null reads back as null, not as its default.
        public TransactionData createFromParcel(Parcel in) {
            TransactionData in_trans=new TransactionData();
            in_trans.mBaseAmount=in.readString();
            in_trans.mTipAmount=in.readString();
            in_trans.mSaleCashAmount=in.readString();
            in_trans.mTotAmount=in.readString();
            in_trans.mReceipt=in.readString();
            in_trans.mPhoneNo=in.readString();
            in_trans.mEmail=in.readString();
            in_trans.mNotes=in.readString();
            in_trans.isAmexCard=in.readInt()!=0;
            in_trans.mAmexSecurityCode=in.readString();
            in_trans.mConvenienceAmount=in.readString();
            in_trans.mServiceTaxamount=in.readString();
            in_trans.mInvoiceNo=in.readString();
            in_trans.mVoidAmount=in.readString();
            in_trans.mDate=in.readString();
            in_trans.mSelectedDate=in.readString();
            in_trans.mLast4Digits=in.readString();
            in_trans.mStandId=in.readString();
            in_trans.mVoucherNo=in.readString();
            in_trans.mAuthCode=in.readString();
            in_trans.mRRNo=in.readString();
            in_trans.mPrismInvoiceNo=in.readString();
            in_trans.mChequeNo=in.readString();
            in_trans.mIsSignatureRequired=in.readInt()!=0;
            in_trans.mExtra1=in.readString();
            in_trans.mExtra2=in.readString();
            in_trans.mExtra3=in.readString();
            in_trans.mEmiPeriod=in.readString();
            in_trans.mEmiBankCode=in.readString();
            in_trans.mCardFirstSixDigit=in.readString();
            return in_trans;
        }

        // Required by Parcelable.Creator for arrays; the entries start as null.
        public TransactionData[] newArray(int size) {
            return new TransactionData[size];
        }
    };
}
