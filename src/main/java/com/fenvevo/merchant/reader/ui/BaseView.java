/*
 * Empty marker interface that bounds the view type a BasePresenter accepts.
 */
package com.fenvevo.merchant.reader.ui;

public interface BaseView {
}
