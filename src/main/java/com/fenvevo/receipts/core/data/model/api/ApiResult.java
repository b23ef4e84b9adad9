/*
 * Generic base for API results parameterised by success and failure types.
 */
package com.fenvevo.receipts.core.data.model.api;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ApiResult<SuccessType, FailureType> {

  private ApiResult() {}

  public ApiResult(DefaultConstructorMarker marker) {
    this();
  }
}
