/*
 * Two no-argument callbacks, onClickOK and onClickCancel, for an implementer.
 */
package com.hm.IPCam.Comm;

public interface IDialogCallBack 
{
	public void onClickOK();
	public void onClickCancel();
}
