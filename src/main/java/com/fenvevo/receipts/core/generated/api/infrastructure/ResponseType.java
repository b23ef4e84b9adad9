package com.fenvevo.receipts.core.generated.api.infrastructure;

public enum ResponseType {
}
