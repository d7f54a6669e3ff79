/*
 * Checks a token and user ID by opening a connection to url plus /token with both values
 * URL-encoded as query parameters, sending an empty body and printing every response line. The
 * result depends only on whether the request and the reading finish without an IOException.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class MXTokenValidator {
    public static void main(String[] args) throws Exception {
        MXTokenValidator mxtv = new MXTokenValidator();
        mxtv.postIt("SAMPLEUSER", "YOUR_MXTOKEN_HERE", "http://localhost:7001");
    }
    
    public boolean postIt(String userid, String token, String url) throws IOException{
        try{
            // Construct data
            String data = "";
            // For example a userid of a b becomes a+b in the query string, since URLEncoder
            // encodes spaces as plus signs.
            URL tokenURL = new URL(url + "/token?mxtoken=" + URLEncoder.encode(token, "UTF-8") + "&userid=" + URLEncoder.encode(userid, "UTF-8"));
            // Send data
            URLConnection conn = tokenURL.openConnection();
            
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencode");
            DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
            
            // data is empty, so the body goes out with no bytes before the response is read.
            printout.writeBytes(data);
            printout.flush();
            printout.close();
            String str;
            // Get the response
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            try {
                while (null != ((str = rd.readLine()))) {
                   System.out.println(str);
                   
                }
                if (str != null) return false;
                System.out.println("AUTHORIZED");
            } finally {
                rd.close();
            }
            return true;
        }catch (IOException ioe){
        	System.out.println("UNAUTHORIZED USER: " + userid);
            return false;
            
        }
    }
}
