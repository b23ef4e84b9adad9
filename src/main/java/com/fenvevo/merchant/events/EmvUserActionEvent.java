/*
 * Event describing a user action during the EMV flow: cancel, selection or signature. Only the
 * action is set at construction; the directive, params and progress dialog start null and are
 * attached through setters.
 */
package com.fenvevo.merchant.events;

import android.app.Dialog;

import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;

public class EmvUserActionEvent {

  public enum UserAction {
    CANCEL,
    SELECTION,
    SIGNATURE
  }

  private Params mParams;
  private Directive mDirective;
  private Dialog mProgressDialog;

  private UserAction mUserAction;

  public EmvUserActionEvent(UserAction action) {
    mUserAction = action;
  }

  public Directive getDirective() {
    return mDirective;
  }

  public Params getParams() {
    return mParams;
  }

  public Dialog getProgressDialog() {
    return mProgressDialog;
  }

  public UserAction getUserAction() {
    return mUserAction;
  }

  /**
   * Each setter returns this so calls can be chained, for example new
   * EmvUserActionEvent(SELECTION).setParams(p).setDirective(d).
   */
  public EmvUserActionEvent setDirective(Directive mDirective) {
    this.mDirective = mDirective;
    return this;
  }

  public EmvUserActionEvent setParams(Params params) {
    this.mParams = params;
    return this;
  }

  public EmvUserActionEvent setProgressDialog(Dialog dialog) {
    mProgressDialog = dialog;
    return this;
  }
}
