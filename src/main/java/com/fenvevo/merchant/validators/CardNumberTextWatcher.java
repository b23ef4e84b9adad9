/*
 * Formats card number input into space-separated groups of four while refreshing the card icon on
 * every change. Edits that leave a group longer than four characters are reverted to the last
 * accepted text, and a key listener flags delete presses so the next change does not re-append a
 * space.
 */
package com.fenvevo.merchant.validators;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.fenvevo.merchant.ui.CardIconUpdater;

public class CardNumberTextWatcher implements TextWatcher {
  private final EditText mInputField;
  private final CardIconUpdater mCardIconUpdater;
  String previousText = "";
  int mKeyDel = 0;

  public CardNumberTextWatcher(EditText inputField, CardIconUpdater cardIconUpdater) {
    mInputField = inputField;
    mCardIconUpdater = cardIconUpdater;
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    String cardNumber = mInputField.getText().toString();
    mCardIconUpdater.updateDrawableForInput(cardNumber);
    String text = mInputField.getText().toString();
    // Any space-separated group longer than four characters clears l and triggers the revert
    // below.
    String[] arr = text.split(" ");
    int l = 1;
    for (int i = 0; i < arr.length; i++) {
      if (arr[i].length() > 4) {
        l = 0;
      }
    }
    if (l == 1) {
      mInputField.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          if (keyCode == KeyEvent.KEYCODE_DEL) {
            mKeyDel = 1;
          }
          return false;
        }
      });
      if (mKeyDel == 0) {
        // Lengths 4, 9 and 14 get a trailing space, for example "1234" becomes "1234 "; the split
        // count stops a space after the fourth group.
        if (((mInputField.getText().length() + 1) % 5) == 0) {
          if (mInputField.getText().toString().split(" ").length <= 3) {
            mInputField.setText(mInputField.getText() + " ");
            mInputField.setSelection(mInputField.getText().length());
          }
        }
        previousText = mInputField.getText().toString();
      } else {
        previousText = mInputField.getText().toString();
        mKeyDel = 0;
      }
    } else {
      // setText re-enters this watcher with text that passes the group check.
      mInputField.setText(previousText);
      mInputField.setSelection(mInputField.getText().length());
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  @Override
  public void afterTextChanged(Editable s) {}
}
