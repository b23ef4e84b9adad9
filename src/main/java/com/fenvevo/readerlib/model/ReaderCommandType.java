package com.fenvevo.readerlib.model;

public enum ReaderCommandType {
    CardStatus,
    DeviceInfo,
    DisplayTextPleaseWait,
    Echo,
    EnterProtectedMode,
    GetCardInfo,
    InitTransaction,
    LeaveProtectedModeUnencrypted,
    LoadFile,
    PrepareFileLoad,
    ProcessMessage,
    SetComParams,
    StopReader,
    UpdateFirmware,
    WaitForCard
}
