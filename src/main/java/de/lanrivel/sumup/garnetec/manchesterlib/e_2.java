package de.lanrivel.sumup.garnetec.manchesterlib;

/**
 * Receives what the Manchester codec decoded and what it has sent.
 */
public interface e_2 {

    void onReceived(int count, byte[] message);

    void onSent(int which);
}
