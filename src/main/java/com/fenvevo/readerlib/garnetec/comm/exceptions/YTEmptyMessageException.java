package com.fenvevo.readerlib.garnetec.comm.exceptions;

public class YTEmptyMessageException extends Exception {
}
