/*
 * Builds a compound Android view that stacks a card-sale receipt summary, a signature pad and an
 * optional Clear/Submit button row inside one inner RelativeLayout, which becomes this layout's
 * only child. Construction first reads custom attributes from the res-auto namespace into the
 * color, drawable and flag fields, then creates only the parts those flags enable.
 * setCardSaleResponseData supplies the transaction data and the signature-required flag; both the
 * receipt bitmap and the pad's prompt are rendered from these shared fields whenever the views are
 * sized or the data changes. Pad strokes are kept as paths, and getSignature and
 * getCardSaleSignatureData replay them onto a fresh white bitmap. Button clicks reach the
 * registered listener through posts to the main looper.
 */
package com.mivanor.wisepad.sdk.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Constants;
import com.mivanor.wisepad.sdk.util.ScalingUtilities;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Inner views RecieptView and SignatureView read this outer instance's fields directly, so color
 * and size fields must hold their final values before those views are created or rendered.
 */
public class CardSaleReceiptView extends RelativeLayout {
	
	/**
	 * Kept for creating child views and for the toast shown when Submit is pressed without a
	 * signature.
	 */
	private Context mContext = null;

	// No initializer, so a background that View's constructor sets from the layout is kept.
	private android.graphics.drawable.Drawable mSignatureReceiptBackGround;
	
	/**
	 * Receipt colors: the background is read each time RecieptView renders its bitmap, while the
	 * foreground is copied into the receipt paint when RecieptView is constructed.
	 */
	private int mReceiptBackGroundColor = Color.WHITE;
	private int mReceiptForeGroundColor = Color.BLACK;

	/**
	 * Signature pad colors, read by drawSignatureContent, clear and hideSignatureText; the border
	 * color is also used by the exported bitmap.
	 */
	private int mSignatureBackGroundColor = Color.BLACK;
	private int mSignatureForeGroundColor = Color.WHITE;
	private int mSignatureBorderColor = Color.BLACK;
	/**
	 * Pixels, from 5dp: at density 2.0 this is 10px. A signature_stroke_width attribute replaces
	 * it with the raw number, with no density scaling.
	 */
	private float mSignatureStrokeWidth = 5.0f * getResources().getDisplayMetrics().density;
	/**
	 * 15dp in pixels; restored on the prompt paint after the prompt is drawn at its own fixed
	 * pixel size.
	 */
	private float mSignatureTextSize = 15.0f * getResources().getDisplayMetrics().density;
	
	/**
	 * Button row settings; buttons are created only when actionbuttons_enable resolves to true,
	 * because the flag defaults to false.
	 */
	private int mActionBtnViewBackGroundColor = Color.WHITE;
	private android.graphics.drawable.Drawable mActionBtnBackGround = null;	
	private int mActionBtnForeGroundColor = Color.WHITE;	
	private boolean mIsActionBtnEnable = false;
	
	/**
	 * Decide during construction whether the receipt and signature parts are created; nothing
	 * reads them afterwards.
	 */
	private boolean mIsReceiptVisibility = true;
	private boolean mIsSignatureVisibility = true;
	
	/**
	 * Starts as an empty data object so the receipt can be rendered before setCardSaleResponseData
	 * is first called.
	 */
	private CardSaleResponseData mCardSaleResponseData = new CardSaleResponseData ();
	
	/**
	 * May stay null; every click handler checks it before calling.
	 */
	private OnClickCardSaleReceiptViewListener mOnClickCardSaleReceiptViewListener = null;
	
	/**
	 * Each child reference stays null when its part is disabled (or in edit mode), so public
	 * methods that touch mSignatureView need the signature part to exist.
	 */
	private RecieptView mRecieptView = null;
	private SignatureView mSignatureView = null;
	private RelativeLayout mReceiptSignatureContainer = null;
	private LinearLayout mButtonsContainer = null;
	
	/**
	 * Copied from the response data. It picks the prompt text, whether strokes are committed to
	 * the pad bitmap, whether Clear wipes the pad, and whether Submit demands a stroke.
	 */
	public boolean mIsSgnatureRequired = false;
	
	/**
	 * Inserted between the AMT label and the amount on the receipt; replaced by each non-null
	 * setCardSaleResponseData call.
	 */
	private String mCurrencyCode = "INR.";

	/**
	 * All constructors store the context and then build the hierarchy; this one passes no
	 * attributes, so every field keeps its default.
	 */
	public CardSaleReceiptView(Context context) {
		super(context);
		this.mContext = context;
		initMSSignatureReceipt(null);				
	}
	
	public CardSaleReceiptView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initMSSignatureReceipt(attrs);				
	}
	
	public CardSaleReceiptView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		this.mContext = context;
		initMSSignatureReceipt(attrs);				
	}
	
	/**
	 * Attribute parsing must finish before any child is built, because RecieptView and
	 * SignatureView copy colors and stroke width into their paints in their constructors.
	 */
	private void initMSSignatureReceipt(AttributeSet attrs) 
	{
		// In a layout editor no children are created, so the preview is an empty RelativeLayout.
		if(isInEditMode())
			return;
		
		mOnClickCardSaleReceiptViewListener = null;
		
		// One GradientDrawable instance is the default for both the container and the action buttons
		// unless an attribute, or for the container the layout's background, replaces either one.
		// Each button draws its own copy.
		GradientDrawable normal = new GradientDrawable();
		normal.setCornerRadius(8);
		normal.setColor(Color.BLUE);
		mActionBtnBackGround = normal;
		// The null check lets a background already stored by setBackground during the View
		// constructor win over the blue default.
		if (mSignatureReceiptBackGround == null)
			mSignatureReceiptBackGround = normal;
		
		if (attrs != null) 
		{
			// Every attribute on the tag is visited, but values are looked up only in the res-auto
			// namespace, so framework attributes yield a null value and are skipped by the check
			// below.
			for (int i = 0; i < attrs.getAttributeCount(); i++) 
			{
				String attributeName = attrs.getAttributeName(i);
				String attributeValue = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", attributeName);

				attrs.getAttributeNameResource(i);

				// Non-zero only when the attribute is a resource reference; for a literal such as
				// "#FF0000" this is 0 and the literal string is parsed instead.
				int resource = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", attributeName, 0);

				if (attributeValue != null && attributeName != null) 
				{
					// Names are matched case-insensitively by prefix, so any longer name starting
					// with a known key is treated the same way.
					if (attributeName.toLowerCase().startsWith("component_background")) 
					{
						if (resource != 0)
						{
							// A reference is loaded as a drawable; a literal is turned into a
							// solid ColorDrawable.
							this.mSignatureReceiptBackGround = getResources().getDrawable(resource);
						} else if (attributeValue.length() >= 6)
						{
							// Literals shorter than six characters are ignored, e.g. "#F00" or
							// "red"; a longer string that Color.parseColor cannot read throws
							// IllegalArgumentException and the view fails to construct.
							this.mSignatureReceiptBackGround = new ColorDrawable(Color.parseColor(attributeValue));
						}
					}
					else if (attributeName.toLowerCase().startsWith("receipt_background_color")) 
					{
						if (resource != 0) 
						{
							// References are read with getInteger, so they must resolve to an
							// integer-typed resource value.
							this.mReceiptBackGroundColor = getResources().getInteger(resource);
						} else if (attributeValue.length() >= 6)
						{
							this.mReceiptBackGroundColor = Color.parseColor(attributeValue);
						}
					} 
					else if (attributeName.toLowerCase().startsWith("receipt_foreground_color")) 
					{
						if (resource != 0) 
						{
							this.mReceiptForeGroundColor = getResources().getInteger(resource);
						} else 	if (attributeValue.length() >= 6)
						{
							this.mReceiptForeGroundColor = Color.parseColor(attributeValue);
						}
					} 
					else if (attributeName.toLowerCase().startsWith("receipt_visibility")) 
					{
						// Read by the exact name with a false default, so a value that cannot be
						// read as a boolean hides the receipt.
						mIsReceiptVisibility = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "receipt_visibility", false);
					} 
					else if (attributeName.toLowerCase().startsWith("signature_visibility")) 
					{
						// Same rule as receipt_visibility: an unreadable value hides the signature
						// pad.
						mIsSignatureVisibility = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "signature_visibility", false);
					} 
					else if (attributeName.toLowerCase().startsWith("signature_background_color")) 
					{
						if (resource != 0) 
						{
							this.mSignatureBackGroundColor = getResources().getInteger(resource);
						} else if (attributeValue.length() >= 6)
						{
							this.mSignatureBackGroundColor = Color.parseColor(attributeValue);
						}
					} 
					else if (attributeName.toLowerCase().startsWith("signature_stroke_width")) 
					{
						// Only a literal number works, taken as pixels, e.g. "8" gives an 8px
						// stroke; anything else, including a resource reference string, makes
						// parseFloat throw NumberFormatException.
						this.mSignatureStrokeWidth = Float.parseFloat(attributeValue);
					}					
					else if (attributeName.toLowerCase().startsWith("signature_foreground_color")) 
					{
						if (resource != 0) 
						{
							this.mSignatureForeGroundColor = getResources().getInteger(resource);
						} else if (attributeValue.length() >= 6)
						{
							this.mSignatureForeGroundColor = Color.parseColor(attributeValue);
						}
					}
					else if (attributeName.toLowerCase().startsWith("signature_border_color")) 
					{
						if (resource != 0) 
						{
							this.mSignatureBorderColor = getResources().getInteger(resource);
						} else if (attributeValue.length() >= 6)
						{
							this.mSignatureBorderColor = Color.parseColor(attributeValue);
						}
					}
					else if (attributeName.toLowerCase().startsWith("actionbuttons_view_background"))
					{
						if (resource != 0)
						{
							this.mActionBtnViewBackGroundColor = getResources().getInteger(resource);
						} else if (attributeValue.length() >= 6)
						{
							this.mActionBtnViewBackGroundColor = Color.parseColor(attributeValue);
						}
					} 
					else if (attributeName.toLowerCase().startsWith("actionbuttons_background"))
					{
						if (resource != 0)
						{
							this.mActionBtnBackGround = getResources().getDrawable(resource);
						} else if (attributeValue.length() >= 6)
						{
							this.mActionBtnBackGround = new ColorDrawable(Color.parseColor(attributeValue));
						}
					}
					else if (attributeName.toLowerCase().startsWith("actionbuttons_foreground_color"))
					{
						if (resource != 0)
						{
							this.mActionBtnForeGroundColor = getResources().getInteger(resource);
						} else if (attributeValue.length() >= 6)
						{
							this.mActionBtnForeGroundColor = Color.parseColor(attributeValue);
						}
					}
					else if(attributeName.toLowerCase().startsWith("actionbuttons_enable"))
					{
						// A reference is read as a boolean resource; a literal is parsed with a
						// false default, so an unreadable value leaves the buttons off.
						this.mIsActionBtnEnable = (resource != 0) ? getResources().getBoolean(resource) : attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", attributeName, false);
					}
				}
			}
		}   
		
		// Converts dp to pixels with rounding: at density 1.5 the receipt height is 90*1.5+0.5 =
		// 135.5, truncated to 135; the button text becomes 30px and padding 3px.
		final float scale = getContext().getResources().getDisplayMetrics().density;
		int receiptHeightMain = (int) (90 * scale + 0.5f);
		int actionBtnSize = (int) (20 * scale + 0.5f);	
		int padding = (int) (2 * scale + 0.5f);
		
		//receipt sign view start	
		RelativeLayout receiptSignatureContainer = new RelativeLayout(mContext);
		mReceiptSignatureContainer = receiptSignatureContainer;
		// setBackground exists only from API 16, so older platforms use setBackgroundDrawable.
		if(android.os.Build.VERSION.SDK_INT<16)
		{
			receiptSignatureContainer.setBackgroundDrawable(mSignatureReceiptBackGround);
		}
		else
		{
			receiptSignatureContainer.setBackground(mSignatureReceiptBackGround);
		}
		
		//receipt view start
		RelativeLayout receiptContainer = null;
		// The receipt container gets an id so the signature part can be placed below it by a BELOW
		// rule.
		if(mIsReceiptVisibility)
		{			
			mRecieptView = new RecieptView(mContext);
			receiptContainer = new RelativeLayout(mContext);
			receiptContainer.setId(Constants.genNewViewId());			
			// The receipt view fills its container, whose height is fixed to receiptHeightMain
			// when added.
			receiptContainer.addView(mRecieptView,new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		//receipt view end
		
		//Signature view start
		RelativeLayout signatureContainer = null;
		if(mIsSignatureVisibility)
		{	
			// Created after attribute parsing so its stroke paint picks up a custom stroke width.
			mSignatureView = new SignatureView(mContext, null);
			signatureContainer = new RelativeLayout(mContext);				
			signatureContainer.setId(Constants.genNewViewId());
			signatureContainer.addView(mSignatureView,new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		//Signature view end
		
		//Action buttons view start
		LinearLayout buttonsContainer = new LinearLayout(mContext);
		if(mIsActionBtnEnable)
		{
			// The id is needed for the signature part's ABOVE rule.
			buttonsContainer.setId(Constants.genNewViewId());
			buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
			buttonsContainer.setGravity(Gravity.CENTER_HORIZONTAL);
			buttonsContainer.setPadding(0, padding, 0, padding);
			buttonsContainer.setBackgroundColor(mActionBtnViewBackGroundColor);
			mButtonsContainer = buttonsContainer;
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			params.setMargins(padding, padding, padding, padding);			
			
			//clear btn action
			Button btnClear = new Button(mContext);
			btnClear.setBackgroundColor(this.mReceiptBackGroundColor);
			btnClear.setTextColor(this.mActionBtnForeGroundColor);			
			// actionBtnSize is already in pixels, so the PX unit keeps it from being scaled a
			// second time.
			btnClear.setTextSize(TypedValue.COMPLEX_UNIT_PX, actionBtnSize);
			btnClear.setText("Clear");
			btnClear.setGravity(Gravity.CENTER);			
			
			if(android.os.Build.VERSION.SDK_INT < 16)
				btnClear.setBackgroundDrawable(copyOfDrawable(mActionBtnBackGround));
			else
				btnClear.setBackground(copyOfDrawable(mActionBtnBackGround));
			
			btnClear.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(final View v)
				{
					// The post runs after this handler returns, so the pad is already cleared
					// below by the time onClickClear is called.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run() 
						{
							if(mOnClickCardSaleReceiptViewListener!=null)
								mOnClickCardSaleReceiptViewListener.onClickClear(v);							
						}
					});
					// When no signature is required the pad keeps its "pin verified ok" prompt and
					// nothing is cleared.
					if(mIsSgnatureRequired && mSignatureView != null)
						mSignatureView.clear();
				}
			});
			
			//Submit btn action
			Button btnSubmit = new Button(mContext);
			btnSubmit.setBackgroundColor(this.mReceiptBackGroundColor);
			btnSubmit.setTextColor(this.mActionBtnForeGroundColor);
			
			btnSubmit.setTextSize(actionBtnSize);
			btnSubmit.setTextSize(TypedValue.COMPLEX_UNIT_PX, actionBtnSize);
			btnSubmit.setText("Submit");
			btnSubmit.setGravity(Gravity.CENTER);
			
			if(android.os.Build.VERSION.SDK_INT < 16)
				btnSubmit.setBackgroundDrawable(copyOfDrawable(mActionBtnBackGround));
			else
				btnSubmit.setBackground(copyOfDrawable(mActionBtnBackGround));
									
			btnSubmit.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(final View v)
				{
					// signatureDrawn turns true on the first touch-down, so even a single tap
					// satisfies this check.
					if(mIsSgnatureRequired && mSignatureView != null && !mSignatureView.signatureDrawn)
					{
						// A toast replaces the Submit callback until something is drawn; the
						// listener is not told.
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run() 
							{
								String message = "please sign receipt to proceed";
								Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
							}
						});						
					}
					else
					{
						// Reached when a stroke exists or no signature is required; the listener
						// then gets onClickSubmit.
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								if(mOnClickCardSaleReceiptViewListener!=null)
									mOnClickCardSaleReceiptViewListener.onClickSubmit(v);
							}
						});
					}
				}
			});
			
			buttonsContainer.addView(btnClear,params);
			buttonsContainer.addView(btnSubmit,params);
		}
		//Action buttons view end
		
		LayoutParams paramsSign = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
		// The signature part fills the space between the receipt above and the button row below;
		// with the receipt hidden it starts at the top, and with buttons off it runs to the
		// bottom.
		if(mIsReceiptVisibility)
			paramsSign.addRule(RelativeLayout.BELOW,receiptContainer.getId());
		if(mIsActionBtnEnable)
			paramsSign.addRule(RelativeLayout.ABOVE,buttonsContainer.getId());
			
		LayoutParams paramsAction = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The button row sits at the bottom, so the ABOVE rule reserves its height for it.
		paramsAction.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		if(mIsReceiptVisibility)
			receiptSignatureContainer.addView(receiptContainer,LayoutParams.MATCH_PARENT,receiptHeightMain);
		if(mIsSignatureVisibility)
			receiptSignatureContainer.addView(signatureContainer, paramsSign);
		if(mIsActionBtnEnable)
			receiptSignatureContainer.addView(buttonsContainer, paramsAction);
		
		super.addView(receiptSignatureContainer);
	}
	
	/**
	 * Gives an independent mutable instance through the drawable's ConstantState; a drawable
	 * without one, or null, is returned unchanged.
	 */
	private static android.graphics.drawable.Drawable copyOfDrawable(android.graphics.drawable.Drawable d)
	{
		android.graphics.drawable.Drawable.ConstantState state = (d != null) ? d.getConstantState() : null;
		return (state != null) ? state.newDrawable().mutate() : d;
	}
	
	/**
	 * Replaces any earlier listener; passing null silences both callbacks.
	 */
	public void setOnClickCardSaleReceiptViewListener(OnClickCardSaleReceiptViewListener onClickMSWisepadCardSaleReceiptViewListener)
	{
		this.mOnClickCardSaleReceiptViewListener = onClickMSWisepadCardSaleReceiptViewListener;
	}
	
	/**
	 * A null argument is ignored and the previous data, currency code and signature flag stay in
	 * place. The receipt text is rendered in RecieptView.onSizeChanged, which is run again here
	 * once the view has a size, and the signature prompt is rebuilt the same way.
	 */
	public void setCardSaleResponseData(CardSaleResponseData cardSaleResponseData,String currencyCode)
	{
		if(cardSaleResponseData!=null)
		{	
			this.mCardSaleResponseData=cardSaleResponseData;
			this.mCurrencyCode = currencyCode;
			// Set before redrawing because drawSignatureContent picks its prompt from this flag.
			// Recreating the pad bitmap drops strokes already committed to it, while the stored
			// path list and signatureDrawn are left as they were.
			this.mIsSgnatureRequired = this.mCardSaleResponseData.isSignatureRequired();			
			// Before the first layout the sizes are 0; the framework's own onSizeChanged call will
			// then render with this data.
			if(mRecieptView != null && mRecieptView.getWidth() > 0 && mRecieptView.getHeight() > 0)
			{
				mRecieptView.onSizeChanged(mRecieptView.getWidth(), mRecieptView.getHeight(), mRecieptView.getWidth(), mRecieptView.getHeight());
				mRecieptView.invalidate();
			}
			if(mSignatureView != null && mSignatureView.getWidth() > 0 && mSignatureView.getHeight() > 0)
			{
				mSignatureView.drawSignatureContent(mSignatureView.getWidth(), mSignatureView.getHeight());
				mSignatureView.invalidate();
			}
			super.invalidate();
		}
	}

	/**
	 * Requires the signature pad to exist, i.e. signature visibility not turned off.
	 */
	public boolean isSignatureDrawn()
	{
		return this.mSignatureView.signatureDrawn;
	}
	
	/**
	 * When no signature is required the pad is left alone.
	 */
	public void clearSignature()
	{
		if(mIsSgnatureRequired)
			this.mSignatureView.clear();
	}

	/**
	 * Returns a new bitmap on each call, built from the stored paths; the caller owns it.
	 */
	public Bitmap getSignature()
	{
		return this.mSignatureView.getSignatureBitmapInversed();
	}
	
	/**
	 * Renders every receipt line into a bitmap once per size change or data change; onDraw only
	 * copies that bitmap.
	 */
	protected class RecieptView extends View
	{		
		/**
		 * Replaced with a new bitmap each time onSizeChanged runs.
		 */
		public  Bitmap mBitmapReciept = null;
		
		private Paint mPaintReciept = null;
		
		public RecieptView(Context context) 
		{
			super(context);
						
			setFocusable(true);
	        
			mPaintReciept = new Paint();			
			mPaintReciept.setColor(mReceiptForeGroundColor);
			// This size only applies until onSizeChanged sets the 12dp receipt size.
			mPaintReciept.setTextSize(15.0f * getResources().getDisplayMetrics().density);						
		}
				
		@Override
	    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
		{
	        super.onSizeChanged(w, h, oldw, oldh);
		
	        mPaintReciept.setAntiAlias(true);         
		    
	        // The bitmap matches the view size exactly and is filled with the receipt background
	        // before text is drawn.
	        mBitmapReciept = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	        
	        Canvas bitmapCanvas = new Canvas(mBitmapReciept);
	        bitmapCanvas.drawColor(mReceiptBackGroundColor);
	        
	        final float scale = getResources().getDisplayMetrics().density;
	        
	        mPaintReciept.setAntiAlias(true);            
	        
			// Chip transactions take the EMV expiry; all others use the track expiry string.
			String cardExpDate = mCardSaleResponseData.getEmvCardExpdate(); 
			String trackExpDate = mCardSaleResponseData.getExpiryDate();
			
			String strFirstLine;
			String strSecondLine;
			String strCardNum;
			String strCardExpDetails;
			String strtrackAmt;
			String strAppDetails;
			String strAppType;
			String strTVR;
			
			if(mCardSaleResponseData.getCardSchemeResults() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD)
			{
				String strExpDate = cardExpDate.trim();
				// Two digits are swapped around a slash: "2512" becomes "12/25", and a
				// five-character "25/12" also becomes "12/25" by skipping the middle character;
				// other lengths print as trimmed.
				if(strExpDate.length()==5)
				{	
					strExpDate = strExpDate.substring(3, 5)+"/"+strExpDate.substring(0, 2);
				}
				else if(strExpDate.length()==4)
				{	
					strExpDate = strExpDate.substring(2, 4)+"/"+strExpDate.substring(0, 2);
				}
				
				strFirstLine = " APPR CD: "+mCardSaleResponseData.getAuthCode() +" RREF NUM: "+mCardSaleResponseData.getRRNO();
				strSecondLine = " DATE/TIME: "+mCardSaleResponseData.getDate();
				
				// Only the last four digits are printed; the rest of the number is a fixed mask.
				strCardNum = " CARD NUM: XXXX XXXX XXXX "+mCardSaleResponseData.getLast4Digits(); 
							
				strCardExpDetails = " EXP DT: "+strExpDate;
				strtrackAmt = " AMT: "+mCurrencyCode+" "+mCardSaleResponseData.getTrxAmount();
				// Drawn to the right of the amount on the same line; non-chip sales leave it
				// empty.
				strAppType = " ("+mCardSaleResponseData.getSwitchCardType()+"-Chip)";
				
				strAppDetails = " APP ID: "+mCardSaleResponseData.getAppIdentifier()+" APP NAME: "+mCardSaleResponseData.getApplicationName();
				strTVR = " TVR: "+mCardSaleResponseData.getTVR()+" TSI: "+mCardSaleResponseData.getTSI();
			}
			else
			{
				strFirstLine = " APPR CD: "+mCardSaleResponseData.getAuthCode() +" RR NO: "+mCardSaleResponseData.getRRNO();
				strSecondLine = " DATE/TIME: "+mCardSaleResponseData.getDate();
				
				strCardNum = " CARD NUM: XXXX XXXX XXXX "+mCardSaleResponseData.getLast4Digits(); 
				
				// Values of three or more characters are split after the first two, so "1225"
				// prints "12/25"; shorter values print unchanged.
				strCardExpDetails = " EXP DT: "
						+ (trackExpDate.length() >= 3 ? trackExpDate.substring(0, 2) + "/" + trackExpDate.substring(2) : trackExpDate);
				
				strtrackAmt = " AMT: "+mCurrencyCode+" "+mCardSaleResponseData.getTrxAmount();
				strAppType = "";
				strAppDetails = "";
				strTVR = "";
			}
			
			Rect rc = new Rect(); 
	        Rect textBounds = new Rect(); 
	        
			// 12dp truncated to whole pixels: at density 2.625 this is 31.5, so 31.
			mPaintReciept.setTextSize((int) (12 * scale));
			
	        // The ink bounds of the first line set the line step for lines one, two and both
	        // chip-only lines, so the step depends on which glyphs that line contains.
	        mPaintReciept.getTextBounds(strFirstLine.toLowerCase(), 0, strFirstLine.length(), textBounds); 
			// yPos is a baseline; starting at the text height plus 2 keeps the first line's glyphs
			// inside the bitmap, and each later line adds its height plus a 2px gap.
			int yPos = textBounds.height() + 2;
			bitmapCanvas.drawText(strFirstLine.toLowerCase(), 2, yPos, mPaintReciept);
			
			yPos += textBounds.height() + 2;		
			bitmapCanvas.drawText(strSecondLine.toLowerCase(), 2, yPos, mPaintReciept);
			
			// measured with a trailing character so the line height is stable
			String strCardNumMeasure = strCardNum + "X";
			mPaintReciept.getTextBounds(strCardNumMeasure, 0, strCardNumMeasure.length(), rc);
			yPos += rc.height()+2; 					
			// Card number and expiry share one line, lowercased like every other line, drawn at x
			// = 2.
			bitmapCanvas.drawText(		 
					strCardNum.toLowerCase()+" "+strCardExpDetails.toLowerCase(),
					2, yPos, mPaintReciept);
			
			String strtrackAmtMeasure = strtrackAmt + "X";
			mPaintReciept.getTextBounds(strtrackAmtMeasure, 0, strtrackAmtMeasure.length(), rc);
            yPos += rc.height() + 2;
            bitmapCanvas.drawText((strtrackAmt.toLowerCase()),2,yPos,mPaintReciept);
            // rc now holds the bounds of the amount text plus one character, so the card-type
            // suffix starts just past the amount, e.g. at x = 202 when those bounds are 200px
            // wide.
            bitmapCanvas.drawText(strAppType.toLowerCase(), rc.width() + 2,yPos,mPaintReciept);
            
			// Chip sales add two more lines, application details then TVR/TSI, stepped by the
			// first line's height.
			if(mCardSaleResponseData.getCardSchemeResults() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD)
			{
				mPaintReciept.setTextSize((int) (12 * scale));
				
                yPos += textBounds.height() + 2;		
                bitmapCanvas.drawText(strAppDetails.toLowerCase(),2,yPos, mPaintReciept);
                
                yPos += textBounds.height() + 2;		
                bitmapCanvas.drawText(strTVR.toLowerCase(),2,yPos, mPaintReciept);
			}	      		
	    }
		
		@Override
	    protected void onDraw(Canvas canvas) 
		{
	        super.onDraw(canvas);
	        
	        // Only the cached bitmap is drawn; the text is laid out in onSizeChanged.
	        canvas.drawBitmap(mBitmapReciept,0,0, mPaintReciept);
	    }	
	}
	
	/**
	 * Captures finger strokes. A backing bitmap holds the background, border, prompt and, when a
	 * signature is required, committed strokes; onDraw layers the stroke in progress on top, and
	 * each finished stroke is also kept as a Path for export.
	 */
	protected class SignatureView extends View 
	{
		public  Bitmap mBitmapSignContent;
		private Canvas mCanvasBitmapSignContent;
		
		private Path mPathSign;
		private Paint mPaintSignContent;
		public Paint mPaintSignStroke;
		/**
		 * Holds one copy of each finished stroke, in drawing order; getSignatureBitmapInversed
		 * replays them.
		 */
		private ArrayList<Path> mPathsArrayList = null;

		public boolean movedone = false;
		/**
		 * Set on the first touch-down and reset only by clear; read by the Submit check and
		 * isSignatureDrawn.
		 */
		public boolean signatureDrawn = false;
		
		/**
		 * Last accepted touch point, the control point of the next curve segment.
		 */
		private float mX, mY;
		/**
		 * Pixels; moves under 4px on both axes are ignored, which thins out the points along a
		 * stroke.
		 */
		private static final float TOUCH_TOLERANCE = 4;

		public SignatureView(Context context, AttributeSet attrs) 
		{
			super(context, attrs);

			setFocusable(true);
			setFocusableInTouchMode(true);
			
			mPathsArrayList = new ArrayList<Path>();
			
			mPaintSignStroke = new Paint();          
			mPaintSignStroke.setAntiAlias(true);
			mPaintSignStroke.setDither(true);
			mPaintSignStroke.setStyle(Paint.Style.STROKE);
			mPaintSignStroke.setStrokeJoin(Paint.Join.ROUND);
			mPaintSignStroke.setStrokeCap(Paint.Cap.ROUND);
			// The on-screen stroke uses this fixed gray, not the signature foreground color;
			// export draws in black.
			mPaintSignStroke.setColor(Color.parseColor("#606062"));
			// Copied once here, so the on-screen stroke keeps the width in effect when the pad was
			// created.
			mPaintSignStroke.setStrokeWidth(mSignatureStrokeWidth);
			
			mPathSign = new Path();
		}

		/**
		 * Each non-zero resize rebuilds the backing bitmap, so strokes committed to it are lost,
		 * while mPathsArrayList still holds them for export.
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) 
		{
			super.onSizeChanged(w, h, oldw, oldh);

			// the signature canvas draws onto a bitmap of the view size
			if (w != 0 && h != 0)
				drawSignatureContent(w, h);
		}
		
		@Override
	    protected void onDraw(Canvas canvas) 
		{	       
			// Backing bitmap first, then the stroke being drawn, so the live stroke appears over
			// the prompt and border.
			canvas.drawBitmap(mBitmapSignContent,0,0, mPaintSignContent );
			canvas.drawPath(mPathSign, mPaintSignStroke);
	    }

		/**
		 * x and y are the bitmap width and height. A new bitmap and paint replace the old ones,
		 * then background, a 1px border and a centered prompt are drawn: "signature" when a
		 * signature is required, otherwise "pin verified ok".
		 */
		private void drawSignatureContent(int x, int y) 
		{
			mPaintSignContent = new Paint(Paint.DITHER_FLAG);          
			mBitmapSignContent = Bitmap.createBitmap(x,y,Bitmap.Config.ARGB_8888 );
			mCanvasBitmapSignContent = new Canvas(mBitmapSignContent);
			
			mCanvasBitmapSignContent.drawColor(mSignatureBackGroundColor);
			
			mPaintSignContent.setTextSize(mSignatureTextSize);
			mPaintSignContent.setAntiAlias(true);
			
			Paint signatureRect = new Paint();
			signatureRect.setColor(mSignatureBorderColor);    
			signatureRect.setStrokeWidth(2);
			signatureRect.setStyle(Paint.Style.STROKE);
			
			mPaintSignContent.setColor(mSignatureBorderColor);
			
			// Four 1px rectangles along the edges: for a 300x200 bitmap, top (0,0,300,1), left
			// (0,0,1,200), bottom (0,199,300,200) and right (299,0,300,200).
			mCanvasBitmapSignContent.drawRect(0, 0, mCanvasBitmapSignContent.getWidth(), 1, mPaintSignContent);
			mCanvasBitmapSignContent.drawRect(0, 0, 1, mCanvasBitmapSignContent.getHeight(), mPaintSignContent);
			mCanvasBitmapSignContent.drawRect(0, mCanvasBitmapSignContent.getHeight() - 1, mCanvasBitmapSignContent.getWidth(), mCanvasBitmapSignContent.getHeight(), mPaintSignContent);
			mCanvasBitmapSignContent.drawRect(mCanvasBitmapSignContent.getWidth() - 1, 0, mCanvasBitmapSignContent.getWidth(), mCanvasBitmapSignContent.getHeight(), mPaintSignContent);
			
			if(!mIsSgnatureRequired)
			{
				mCanvasBitmapSignContent.save();
				
				// Text sizes here are raw pixels chosen by bitmap width, not density: 30px up to
				// 400px wide, 60px beyond.
				if(mCanvasBitmapSignContent.getWidth()<=400)
					mPaintSignContent.setTextSize(30);
				else
					mPaintSignContent.setTextSize(60);
					
				Rect r = new Rect();		
				
				mPaintSignContent.setColor(mSignatureForeGroundColor);			
				mPaintSignContent.getTextBounds("pin verified ok",0,"pin verified ok".length(), r);			

				signatureRect.setColor(mSignatureForeGroundColor);
				
				Rect viewRect = new Rect(0,0,mCanvasBitmapSignContent.getWidth(),mCanvasBitmapSignContent.getHeight());
				
				signatureRect.setColor(mSignatureForeGroundColor);
				RectF textRect = new RectF(viewRect);
				// Centers the text: with a 600x200 bitmap, a 300px-wide text and a 70px line
				// height, left = 150 and top = 65; the baseline is top minus the negative ascent,
				// e.g. 65 + 55 = 120.
				textRect.right = mPaintSignContent.measureText("pin verified ok",0,"pin verified ok".length());
				textRect.bottom = mPaintSignContent.descent() - mPaintSignContent.ascent();
				textRect.left += (viewRect.width() - textRect.right)/2.0f;
				textRect.top += (viewRect.height() - textRect.bottom)/2.0f;
				
				mCanvasBitmapSignContent.drawText("pin verified ok",textRect.left, textRect.top - mPaintSignContent.ascent(), mPaintSignContent);
				
				mCanvasBitmapSignContent.save();
				// Puts the configured size back on the paint once the prompt is drawn.
				mPaintSignContent.setTextSize(mSignatureTextSize);
				mCanvasBitmapSignContent.save();
			}			
			else
			{
				mCanvasBitmapSignContent.save();
				
				// The "signature" prompt uses 25px up to 400px wide and 40px beyond, the same
				// sizes clear uses.
				if(mCanvasBitmapSignContent.getWidth()<=400)
					mPaintSignContent.setTextSize(25);
				else
					mPaintSignContent.setTextSize(40);
					
				Rect r = new Rect();		
				
				mPaintSignContent.setColor(mSignatureForeGroundColor);			
				mPaintSignContent.getTextBounds("signature",0,"signature".length(), r);			

				signatureRect.setColor(mSignatureForeGroundColor);
				
				Rect viewRect = new Rect(0,0,mCanvasBitmapSignContent.getWidth(),mCanvasBitmapSignContent.getHeight());
				
				signatureRect.setColor(mSignatureForeGroundColor);
				RectF textRect = new RectF(viewRect);
				textRect.right = mPaintSignContent.measureText("signature",0,"signature".length());
				textRect.bottom = mPaintSignContent.descent() - mPaintSignContent.ascent();
				textRect.left += (viewRect.width() - textRect.right)/2.0f;
				textRect.top += (viewRect.height() - textRect.bottom)/2.0f;
				
				mCanvasBitmapSignContent.drawText("signature",textRect.left, textRect.top - mPaintSignContent.ascent(), mPaintSignContent);
				
				mCanvasBitmapSignContent.save();
				mPaintSignContent.setTextSize(mSignatureTextSize);
				mCanvasBitmapSignContent.save();
			}
		}

		/**
		 * Builds a new bitmap the size of the backing bitmap, so the pad must have been sized
		 * first. It fills white, draws a border and the prompt, and replays the stored strokes in
		 * black only when a signature is required.
		 */
		protected Bitmap getSignatureBitmapInversed()	
		{
			Bitmap bitmapSVG = Bitmap.createBitmap(mBitmapSignContent.getWidth(), mBitmapSignContent.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmapSVG);

			canvas.drawColor(Color.WHITE);
			
			Paint paintSign = new Paint();
			paintSign.setAntiAlias(true);
			paintSign.setDither(true);
			
			paintSign.setStyle(Paint.Style.FILL);
			paintSign.setColor(Color.WHITE);
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paintSign );
			
			paintSign.setStyle(Paint.Style.STROKE);
			paintSign.setColor(mSignatureBorderColor);
			// The paint's stroke width is left at 0, which Android draws as a one-pixel hairline,
			// inset slightly from the edges.
			canvas.drawRect(1, 2, canvas.getWidth()-1, canvas.getHeight()-1, paintSign );
			
			// This branch sets no color, so "pin verified ok" uses the paint's default black.
			Paint mPaintSignatureText = new Paint(Paint.DITHER_FLAG);
			mPaintSignatureText.setAntiAlias(true);

			if(!mIsSgnatureRequired)
			{
				canvas.save();
				if(canvas.getWidth()<=400)
					mPaintSignatureText.setTextSize(30);
				else
					mPaintSignatureText.setTextSize(60);
					
				Rect r = new Rect();				
				mPaintSignatureText.getTextBounds("pin verified ok",0, "pin verified ok".length(), r);
				
				Rect viewRect = new Rect(0,0,canvas.getWidth(),canvas.getHeight());
				
				RectF textRect = new RectF(viewRect);
				textRect.right = mPaintSignatureText.measureText("pin verified ok",0, "pin verified ok".length());
				textRect.bottom = mPaintSignatureText.descent() - mPaintSignatureText.ascent();
				textRect.left += (viewRect.width() - textRect.right)/2.0f;
				textRect.top += (viewRect.height() - textRect.bottom)/2.0f;
				
				canvas.drawText("pin verified ok",textRect.left, textRect.top - mPaintSignatureText.ascent(), mPaintSignatureText);
				
				canvas.save();
				mPaintSignatureText.setTextSize(mSignatureTextSize);
				canvas.save();
			}
			else
			{
				canvas.save();
				// The backing bitmap and this canvas have the same width, so the size choice
				// matches the on-screen prompt.
				if(mCanvasBitmapSignContent.getWidth()<=400)
					mPaintSignatureText.setTextSize(25);
				else
					mPaintSignatureText.setTextSize(40);
					
				mPaintSignatureText.setColor(mSignatureForeGroundColor);
				mPaintSignatureText.getTextBounds("signature",0,"signature".length(), new Rect());
				
				Rect viewRect = new Rect(0,0,canvas.getWidth(),canvas.getHeight());
				
				RectF textRect = new RectF(viewRect);
				textRect.right = mPaintSignatureText.measureText("signature",0,"signature".length());
				textRect.bottom = mPaintSignatureText.descent() - mPaintSignatureText.ascent();
				textRect.left += (viewRect.width() - textRect.right)/2.0f;
				textRect.top += (viewRect.height() - textRect.bottom)/2.0f;
				
				canvas.drawText("signature",textRect.left, textRect.top - mPaintSignatureText.ascent(), mPaintSignatureText);
				
				canvas.save();
				mPaintSignatureText.setTextSize(mSignatureTextSize);
				canvas.save();
				
				Paint paintSignatureSVG = new Paint();          
				paintSignatureSVG.setAntiAlias(true);
				paintSignatureSVG.setDither(true);
				paintSignatureSVG.setStyle(Paint.Style.STROKE);
				paintSignatureSVG.setStrokeJoin(Paint.Join.ROUND);
				paintSignatureSVG.setStrokeCap(Paint.Cap.ROUND);
				paintSignatureSVG.setColor(Color.BLACK);
				// Reads the current stroke width, so setSignatureStrokeWidth affects the export
				// even though the live stroke paint kept its original width.
				paintSignatureSVG.setStrokeWidth(mSignatureStrokeWidth);   
				
				// Strokes are replayed in the order they were finished.
				for(int i =0; i<mPathsArrayList.size(); i++)
				{
					canvas.drawPath(mPathsArrayList.get(i), paintSignatureSVG);
				}	
			}

			return bitmapSVG;
		}

		/**
		 * The prompt is wiped before signatureDrawn is set, because hideSignatureText acts only
		 * while no stroke has been drawn.
		 */
		private void touch_start(float x, float y) 
		{
			hideSignatureText();

			signatureDrawn = true;
			// Each stroke starts a fresh path at the touch point.
			mPathSign.reset();
			mPathSign.moveTo(x, y);
			mX = x;
			mY = y;
		}

		private void touch_move(float x, float y) 
		{
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);

			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) 
			{
				// Smooths with quadratic curves: previous point (10,10) and new point (20,14) give
				// a curve controlled by (10,10) ending at the midpoint (15,12).
				mPathSign.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			}
		}

		private void touch_up() 
		{
			// Closes the stroke to the last accepted point. Without a required signature the
			// stroke is not committed, so it leaves the screen after finger-up but stays in the
			// path list.
			mPathSign.lineTo(mX, mY);
			// commit the path to our offscreen
			if(mIsSgnatureRequired)
				mCanvasBitmapSignContent.drawPath(mPathSign, mPaintSignStroke);
			// A copy is stored because mPathSign is reset right after and reused for the next
			// stroke.
			mPathsArrayList.add(new Path(mPathSign));
			mPathSign.reset();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) 
		{
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) 
			{
				case MotionEvent.ACTION_DOWN:
					// Stops parent views such as scroll containers from taking over the gesture
					// mid-stroke; released on finger-up.
					getParent().requestDisallowInterceptTouchEvent(true);
					touch_start(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					touch_move(x, y);
					invalidate();
					movedone = true;
					break;
				case MotionEvent.ACTION_UP:
					touch_up();
					invalidate();
					getParent().requestDisallowInterceptTouchEvent(false);
					break;
			}
			// Consuming every event keeps the following MOVE and UP events coming to this view.
			return true;
		}
		
		private void drawTextCenter()
		{
		}
		/**
		 * Empties the stored strokes, repaints background, border and the "signature" prompt, and
		 * resets signatureDrawn so the next touch wipes the prompt again and Submit is gated
		 * again.
		 */
		public void clear() 
		{
			mPathsArrayList.clear();

			mCanvasBitmapSignContent.drawColor(mSignatureBackGroundColor);

			signatureDrawn = false;

			mPaintSignContent.setColor(mSignatureBorderColor);
			
			mCanvasBitmapSignContent.drawRect(0, 0, mCanvasBitmapSignContent.getWidth(), 1, mPaintSignContent);
			mCanvasBitmapSignContent.drawRect(0, 0, 1, mCanvasBitmapSignContent.getHeight(), mPaintSignContent);
			mCanvasBitmapSignContent.drawRect(0, mCanvasBitmapSignContent.getHeight() - 1, mCanvasBitmapSignContent.getWidth(), mCanvasBitmapSignContent.getHeight(), mPaintSignContent);
			mCanvasBitmapSignContent.drawRect(mCanvasBitmapSignContent.getWidth() - 1, 0, mCanvasBitmapSignContent.getWidth(), mCanvasBitmapSignContent.getHeight(), mPaintSignContent);
	
			Rect bounds = new Rect();		
			mPaintSignContent.getTextBounds("signature",0,"signature".length(), bounds);

			// Same pixel sizes as drawSignatureContent's required branch, so the restored prompt
			// matches the first one.
			if(mCanvasBitmapSignContent.getWidth()<=400)
				mPaintSignContent.setTextSize(25);
			else
				mPaintSignContent.setTextSize(40);

			mPaintSignContent.setColor(mSignatureForeGroundColor);
			
			Rect r = new Rect();		
			mPaintSignContent.getTextBounds("signature",0,"signature".length(), r);
			
			Rect viewRect = new Rect(0,0,mCanvasBitmapSignContent.getWidth(),mCanvasBitmapSignContent.getHeight());
			
			RectF textRect = new RectF(viewRect);
			textRect.right = mPaintSignContent.measureText("signature",0,"signature".length());
			textRect.bottom = mPaintSignContent.descent() - mPaintSignContent.ascent();
			textRect.left += (viewRect.width() - textRect.right)/2.0f;
			textRect.top += (viewRect.height() - textRect.bottom)/2.0f;
			
			mCanvasBitmapSignContent.drawText("signature",textRect.left, textRect.top - mPaintSignContent.ascent(), mPaintSignContent);
	
			invalidate();
	
			for (int i = 0; i < mPathsArrayList.size(); i++) 
			{
				mPathsArrayList.remove(i);
			}
			invalidate();
		}
	
		/**
		 * Acts only before the first stroke and only when a signature is required: the prompt is
		 * covered by repainting background and border, while "pin verified ok" stays visible.
		 */
		public void hideSignatureText() 
		{
			if (!signatureDrawn && mIsSgnatureRequired)
			{
				mCanvasBitmapSignContent.drawColor(mSignatureBackGroundColor);

				mPaintSignContent.setColor(mSignatureBorderColor);
				mCanvasBitmapSignContent.drawRect(0, 0, mCanvasBitmapSignContent.getWidth(), 1, mPaintSignContent);
				mCanvasBitmapSignContent.drawRect(0, 0, 1, mCanvasBitmapSignContent.getHeight(), mPaintSignContent);				
				mCanvasBitmapSignContent.drawRect(0, mCanvasBitmapSignContent.getHeight() - 1, mCanvasBitmapSignContent.getWidth(), mCanvasBitmapSignContent.getHeight(), mPaintSignContent);
				mCanvasBitmapSignContent.drawRect(mCanvasBitmapSignContent.getWidth() - 1, 0, mCanvasBitmapSignContent.getWidth(), mCanvasBitmapSignContent.getHeight(), mPaintSignContent);				
			}
		} 
	}
	
	//Customization part start
	@Override
	public void setBackground(android.graphics.drawable.Drawable bkGd)
	{
		// Unlike View.setBackground, this stores the drawable for getBackgroundColor and applies it
		// to the inner container instead of calling the superclass.
		this.mSignatureReceiptBackGround = bkGd;
		// View's constructor can call this override before the inner container exists, so only the
		// drawable is stored then and initMSSignatureReceipt applies it later.
		if(mReceiptSignatureContainer != null)
		{
			if(android.os.Build.VERSION.SDK_INT<16)
				mReceiptSignatureContainer.setBackgroundDrawable(bkGd);
			else
				mReceiptSignatureContainer.setBackground(bkGd);
		}
		super.invalidate();
		super.requestLayout();
	}
	
	public android.graphics.drawable.Drawable getBackgroundColor()
	{
		return this.mSignatureReceiptBackGround;
	}

	public void setReceiptBackGroundColor(int mReceiptBackGroundColor) 
	{
		// The receipt and pad bitmaps are rendered from these fields on size change or
		// setCardSaleResponseData, so invalidate alone redraws the existing bitmaps until one of
		// those runs.
		this.mReceiptBackGroundColor = mReceiptBackGroundColor;
		super.invalidate();
	}

	public int getReceiptBackGroundColor() 
	{
		return this.mReceiptBackGroundColor;
	} 
	
	public void setReceiptForeGroundColor(int mReceiptForeGroundColor) 
	{
		this.mReceiptForeGroundColor = mReceiptForeGroundColor;
		super.invalidate();
	}

	public int getReceiptForeGroundColor() 
	{
		return this.mReceiptForeGroundColor;
	}
	
	public void setSignatureBackGroundColor(int mSignatureBackGroundColor) 
	{
		this.mSignatureBackGroundColor = mSignatureBackGroundColor;
		super.invalidate();
	}

	public int getSignatureBackGroundColor() 
	{
		return this.mSignatureBackGroundColor;
	}
	
	public void setSignatureForeGroundColor(int mSignatureForeGroundColor) 
	{
		this.mSignatureForeGroundColor = mSignatureForeGroundColor;
		super.invalidate();
	}

	public int getSignatureForeGroundColor() 
	{
		return this.mSignatureForeGroundColor;
	}
	
	public void setSignatureStrokeWidth(float mSignatureStrokeWidth)
	{
		// Used by the next export; the on-screen stroke paint keeps the width set when the pad was
		// created.
		this.mSignatureStrokeWidth = mSignatureStrokeWidth;
		super.invalidate();
	}
	
	public float getSignatureStrokeWidth() 
	{
		return this.mSignatureStrokeWidth;
	}
	
	public void setActionBtnViewBackGroundColor(int mActionBtnViewBackGroundColor) 
	{
		this.mActionBtnViewBackGroundColor = mActionBtnViewBackGroundColor;	
		// Applied right away when the button row exists; without it only the stored value changes.
		if(mButtonsContainer != null)
			mButtonsContainer.setBackgroundColor(mActionBtnViewBackGroundColor);
		super.invalidate();
	}

	public int getActionBtnViewBackGroundColor() 
	{
		return this.mActionBtnViewBackGroundColor;
	}
	
	public void setActionBtnBackGround(android.graphics.drawable.Drawable mActionBtnBackGround) 
	{
		// Buttons received their own copies during construction; the drawable stored here is what
		// getActionBtnBackGround returns.
		this.mActionBtnBackGround = mActionBtnBackGround;
		super.invalidate();
	}

	public android.graphics.drawable.Drawable getActionBtnBackGround() 
	{
		return this.mActionBtnBackGround;
	}
	
	public void setActionBtnForeGroundColor(int mActionBtnForeGroundColor) 
	{
		this.mActionBtnForeGroundColor = mActionBtnForeGroundColor;
		super.invalidate();
	}

	public float getActionBtnForeGroundColor() 
	{
		return this.mActionBtnForeGroundColor;
	}
	
	//Customization part end
	
	public byte[] getCardSaleSignatureData()
	{	
		// Requires the signature pad to exist and to have been sized, since the export bitmap
		// copies its size.
		Bitmap signBitmap = mSignatureView.getSignatureBitmapInversed();
		
		// Scaled with FIT logic against a 400x120 target before encoding.
		Bitmap	tSignatureBitmap = ScalingUtilities.createScaledBitmap(signBitmap, 400, 120, ScalingUtilities.ScalingLogic.FIT);
		
		// The full-size bitmap is not needed after scaling; it must not be used after recycle.
		signBitmap.recycle();
		
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		// JPEG at quality 80 has no alpha, which suits the white background drawn by
		// getSignatureBitmapInversed; the encoded bytes are returned.
		tSignatureBitmap.compress(Bitmap.CompressFormat.JPEG, 80, blob);
		return blob.toByteArray();        	     				
	}	
}
