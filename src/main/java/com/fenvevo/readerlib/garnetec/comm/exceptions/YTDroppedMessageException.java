package com.fenvevo.readerlib.garnetec.comm.exceptions;

public class YTDroppedMessageException extends Exception {
}
