/*
 * Sends one HTTP GET or POST per call through HttpURLConnection and returns the response body as
 * text, or an empty string when anything fails. The public sendGet and sendPost pick a TLSv1.2
 * variant or a plain variant by the URL prefix. All four private variants follow the same steps:
 * open the connection, set headers, optionally write a body, read the status, read the body line
 * by line, then close everything. The last status received is kept in one shared field read
 * through getStatusCode, so interleaved or concurrent calls on one instance overwrite each other's
 * status.
 */
package app.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpClient{

    /**
     * Overwritten by each request that gets as far as reading a response code. A request that
     * fails earlier leaves the previous value, and the field stays 0 until the first request
     * succeeds.
     */
    private int statusCode = 0;

    public int getStatusCode(){
        return statusCode;
    }

    private String getPlain(String url, String data, HashMap<String, String> properties){
        HttpURLConnection connection = null;
        InputStream is = null;
        BufferedReader bufferReader = null;
        String result = "";
        StringBuffer buffer = new StringBuffer("");

        try{
            URL _url = new URL(url + data);

            connection = (HttpURLConnection) _url.openConnection();
            connection.setRequestMethod("GET");

            // Headers must be set before getResponseCode, because that call opens the connection,
            // and setRequestProperty throws once the connection is open.
            if(properties != null && properties.size() > 0){
                Set<String> keys = properties.keySet();
                if(keys != null && keys.size() > 0){
                    for(String key : keys) connection.setRequestProperty(key, properties.get(key));
                }
            }

            // For a 4xx or 5xx status, getInputStream throws an IOException. statusCode then
            // already holds the code, but the method returns an empty body.
            statusCode = connection.getResponseCode();
            is = connection.getInputStream();
            // No charset is given, so the response is decoded with the platform default charset,
            // unlike the UTF-8 request bodies.
            bufferReader = new BufferedReader(new InputStreamReader(is));
            String newline = "\n";
            String line;

            while((line = bufferReader.readLine()) != null) buffer.append(line + newline);
            result = buffer.toString();
            // readLine drops terminators, so the lines are joined again with "\n" and the last one
            // loses its own: "a\r\nb\n" becomes "a\nb".
            if(result.endsWith("\n")) result = result.substring(0, result.length() - 1);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            // Each close sits in its own try, so a failure in one does not skip the later closes
            // or the disconnect.
            if(bufferReader != null){
                try{bufferReader.close();}catch(Exception ex){}
            }

            if(is != null){
                try{is.close();}catch(Exception ex){}
            }

            if(connection != null){
                try{connection.disconnect();}catch(Exception ex){}
            }
        }

        return result;
    }

    /**
     * Same flow as getPlain, but over HTTPS with a context restricted to TLSv1.2.
     */
    private String getSecure(String url, String data, HashMap<String, String> properties){
        SSLContext sslContext = null;
        HttpsURLConnection connection = null;
        InputStream is = null;
        BufferedReader bufferReader = null;
        String result = "";
        StringBuffer buffer = new StringBuffer("");

        try{
            URL _url = new URL(url + data);
            sslContext = SSLContext.getInstance("TLSv1.2");
            // Null key and trust managers make the context use the JVM defaults, so server
            // certificates are checked against the default trust store.
            sslContext.init(null, null, new SecureRandom());
            // The cast holds only for https URLs, and sendGet routes only those here.
            connection = (HttpsURLConnection) _url.openConnection();

            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setRequestMethod("GET");

            if(properties != null && properties.size() > 0){
                Set<String> keys = properties.keySet();
                if(keys != null && keys.size() > 0){
                    for(String key : keys) connection.setRequestProperty(key, properties.get(key));
                }
            }

            statusCode = connection.getResponseCode();
            is = connection.getInputStream();
            bufferReader = new BufferedReader(new InputStreamReader(is));
            String newline = "\n";
            String line;

            while((line = bufferReader.readLine()) != null) buffer.append(line + newline);
            result = buffer.toString();
            if(result.endsWith("\n")) result = result.substring(0, result.length() - 1);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            if(bufferReader != null){
                try{bufferReader.close();}catch(Exception ex){}
            }

            if(is != null){
                try{is.close();}catch(Exception ex){}
            }

            if(connection != null){
                try{connection.disconnect();}catch(Exception ex){}
            }
        }

        return result;
    }

    /**
     * POST over plain HTTP. url is used as is and data becomes the request body. A null data
     * throws inside the try, so the method returns an empty string.
     */
    private String postPlain(String url, String data, HashMap<String, String> properties){
        HttpURLConnection connection = null;
        InputStream is = null;
        BufferedReader bufferReader = null;
        String result = "";
        StringBuffer buffer = new StringBuffer("");

        try{
            URL _url = new URL(url);

            connection = (HttpURLConnection) _url.openConnection();
            connection.setRequestMethod("POST");

            if(properties != null && properties.size() > 0){
                Set<String> keys = properties.keySet();
                if(keys != null && keys.size() > 0){
                    for(String key : keys) connection.setRequestProperty(key, properties.get(key));
                }
            }

            // setDoOutput must come before getOutputStream, or no output stream is given. The body
            // is fully written and closed before the response code is read, so the request is
            // complete when the server answers.
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // The body is sent as UTF-8.
            dos.write(data.getBytes("UTF-8"));
            dos.flush();
            dos.close();
            os.close();

            statusCode = connection.getResponseCode();
            is = connection.getInputStream();
            bufferReader = new BufferedReader(new InputStreamReader(is));
            String newline = "\n";
            String line;

            while((line = bufferReader.readLine()) != null) buffer.append(line + newline);
            result = buffer.toString();
            if(result.endsWith("\n")) result = result.substring(0, result.length() - 1);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            if(bufferReader != null){
                try{bufferReader.close();}catch(Exception ex){}
            }

            if(is != null){
                try{is.close();}catch(Exception ex){}
            }

            if(connection != null){
                try{connection.disconnect();}catch(Exception ex){}
            }
        }

        return result;
    }

    /**
     * HTTPS counterpart of postPlain, with the same TLSv1.2 context setup as getSecure.
     */
    private String postSecure(String url, String data, HashMap<String, String> properties){
        SSLContext sslContext = null;
        HttpsURLConnection connection = null;
        InputStream is = null;
        BufferedReader bufferReader = null;
        String result = "";
        StringBuffer buffer = new StringBuffer("");

        try{
            URL _url = new URL(url);
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, new SecureRandom());
            connection = (HttpsURLConnection) _url.openConnection();

            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            connection.setRequestMethod("POST");

            if(properties != null && properties.size() > 0){
                Set<String> keys = properties.keySet();
                if(keys != null && keys.size() > 0){
                    for(String key : keys) connection.setRequestProperty(key, properties.get(key));
                }
            }

            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.write(data.getBytes("UTF-8"));
            dos.flush();
            dos.close();
            os.close();

            statusCode = connection.getResponseCode();
            is = connection.getInputStream();
            bufferReader = new BufferedReader(new InputStreamReader(is));
            String newline = "\n";
            String line;

            while((line = bufferReader.readLine()) != null) buffer.append(line + newline);
            result = buffer.toString();
            if(result.endsWith("\n")) result = result.substring(0, result.length() - 1);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            if(bufferReader != null){
                try{bufferReader.close();}catch(Exception ex){}
            }

            if(is != null){
                try{is.close();}catch(Exception ex){}
            }

            if(connection != null){
                try{connection.disconnect();}catch(Exception ex){}
            }
        }

        return result;
    }

    // Picks the TLS or plain variant by the URL's scheme; any failure yields an empty string.
    public String sendGet(String url, String data, HashMap<String, String> properties){

        String result = "";

        try{
            if(url.startsWith("https"))
                result = getSecure(url, data, properties);
            else
                result = getPlain(url, data, properties);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Same routing and case-sensitive prefix test as sendGet, but data is sent as the request body
     * instead of being appended to the URL.
     */
    public String sendPost(String url, String data, HashMap<String, String> properties){
        String result = "";

        try{
            if(url.startsWith("https"))
                result = postSecure(url, data, properties);
            else
                result = postPlain(url, data, properties);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return result;
    }
}
