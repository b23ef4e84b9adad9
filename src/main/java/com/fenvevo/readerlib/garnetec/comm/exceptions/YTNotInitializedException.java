package com.fenvevo.readerlib.garnetec.comm.exceptions;

public class YTNotInitializedException extends Exception {
}
