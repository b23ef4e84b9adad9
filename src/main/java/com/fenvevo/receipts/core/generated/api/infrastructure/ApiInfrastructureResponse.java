/*
 * Abstract base for an API response that fixes its ResponseType at construction and leaves headers
 * and status code to subclasses.
 */
package com.fenvevo.receipts.core.generated.api.infrastructure;

import java.util.List;
import java.util.Map;

public abstract class ApiInfrastructureResponse<T> {
  private final ResponseType responseType;

  public ApiInfrastructureResponse(ResponseType responseType) {
    this.responseType = responseType;
  }

  public final ResponseType getResponseType() {
    return this.responseType;
  }

  public abstract Map<String, List<String>> getHeaders();

  public abstract int getStatusCode();
}
