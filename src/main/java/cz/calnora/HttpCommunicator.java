package cz.calnora;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpCommunicator {

    private HttpURLConnection conn;
    private String outData;
    private boolean canceled;

    public void cancel() {
        if (conn != null) {
            conn.disconnect();
        }
    }

    public String https(String https, String inData, int timeout) throws Exception {
        URL url = new URL(https);

        if (https.startsWith("https:")) {
            conn = (HttpsURLConnection) url.openConnection();
            ((HttpsURLConnection) conn).setSSLSocketFactory(new TLSSocketFactory());

        } else {
            conn = (HttpURLConnection) url.openConnection();

        }

        conn.setRequestMethod("POST");
        conn.setReadTimeout(timeout * 1000);
        conn.setConnectTimeout(timeout * 1000);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("accept", "application/json");

        try {
            // write body
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(inData);

            writer.flush();
            writer.close();
            os.close();

            // read answer
            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            try {
                StringBuilder sb = new StringBuilder();

                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    sb.append(line).append('\n');
                }

                return sb.toString();
            } finally {
                reader.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    public String https2(final String https, final String inData, final int timeout) {

        outData = null;
        canceled = false;
        final Thread thread = Thread.currentThread();

        new Thread() {
            public void run() {

                try {
                    String result = https(https, inData, timeout);

                    synchronized (HttpCommunicator.this) {
                        if (!canceled) {
                            outData = result;
                        }
                    }
                }
                catch (Exception ex) {}

                synchronized (HttpCommunicator.this) {
                    if (!canceled) {
                        thread.interrupt();
                    }
                }
            }
        }.start();

        try {
            Thread.sleep(timeout * 1000);
            synchronized (this) {
                canceled = true;
                Thread.interrupted();
            }
            cancel();
        }
        catch (Exception ex) {}

        synchronized (this) {
            return outData;
        }
    }

}
