package com.welbera.smartposapi.emv2;

import com.welbera.middleware.emvl2lib.EmvAidCandidate;

/**
 * The application's side of an EmvL2 transaction started with startProcess: each request comes
 * with a handler that the application answers, on any thread, when it has the answer.
 * The kernel names its candidates by AID and label, and the certificate type by one byte:
 * panConfirm, aidSelect(String[], ..) and certConfirm(byte[], ..) hand them on in that form.
 */
public abstract class AsyncEmvCallback {
    public abstract void processResult(int result);

    public abstract void panCofirm(byte[] pan, EmvL2.PanConfirmHandler handler);

    public abstract void getPin(int pinType, int offlinePinRetryCount, EmvL2.GetPinHandler handler);

    public abstract void aidSelect(EmvAidCandidate[] aids, int times, EmvL2.AidSelectHandler handler);

    public abstract void termRiskManager(byte[] pan, int panSn, EmvL2.TermRiskManageHandler handler);

    public abstract void issuerReference(byte[] referParam, EmvL2.IssuerReferenceHandler handler);

    public abstract void accountTypeSelect(EmvL2.AccountTypeSelectHandler handler);

    public abstract void certConfirm(int type, byte[] number, EmvL2.CertConfirmHandler handler);

    public abstract void lcdMsg(byte[] title, byte[] msg, boolean isLargeContent, int timeout, EmvL2.LcdMsgHandler handler);

    public abstract void confirmEC(EmvL2.ConfirmEcHandler handler);

    public abstract void confirmTransType(byte[] aid, int transType, EmvL2.ConfirmTransTypeHandler handler);

    public abstract int onVerifyOfflinePin(byte pinType, int offlinePinRetryCount);

    public void panConfirm(byte[] pan, EmvL2.PanConfirmHandler handler) {
        panCofirm(pan, handler);
    }

    public void aidSelect(String[] aids, EmvL2.AidSelectHandler handler) {
        aidSelect(SyncEmvCallback.candidates(aids), 0, handler);
    }

    public void certConfirm(byte[] type, byte[] number, EmvL2.CertConfirmHandler handler) {
        certConfirm(type == null || type.length == 0 ? 0 : type[0], number, handler);
    }
}
