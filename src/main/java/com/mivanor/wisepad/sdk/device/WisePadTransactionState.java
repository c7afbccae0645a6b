/*
 * Constants cover the ready and waiting-for-card steps, setting an ICC amount, the PIN request,
 * result and asterisk steps, checking or cancelling a card check, and ICC or MAG online
 * processing.
 */
package com.mivanor.wisepad.sdk.device;

/**
 * The step a card transaction on the reader has reached.
 */
public enum WisePadTransactionState {
    WisePadTransactionState_Ready, WisePadTransactionState_WaitingForCard, WisePadTransactionState_Pin_Entry_Request,
    WisePadTransactionState_Pin_Entry_Results, WisePadTransactionState_Pin_Entry_Asterisk,
    WisePadTransactionState_ICC_SetAmount, WisePadTransactionState_CheckCard, WisePadTransactionState_CancelCheckCard,
    WisePadTransactionState_ICC_Online_Process, WisePadTransactionState_MAG_Online_Process
}
