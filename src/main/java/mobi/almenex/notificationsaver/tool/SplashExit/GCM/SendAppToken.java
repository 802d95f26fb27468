/*
 * Sends this device's push token to the server on a background thread and records success in a
 * preference. doInBackground hands the token to postToken, which posts it with the app id as a
 * form, reads the whole reply as JSON, and sets the boolean preference "token" to true only when
 * the reply's "status" is true. onPostExecute then passes the null result to handleResult. The
 * fields json, content and statusCode hold state from the most recent run.
 */
package mobi.almenex.notificationsaver.tool.SplashExit.GCM;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import mobi.almenex.notificationsaver.tool.SplashExit.Global.Globals;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SendAppToken extends AsyncTask {
    JSONObject json;
    Context context;

    /**
     * Kept as a field so the second catch block can still close the stream after a read or parse
     * failure.
     */
    InputStream content;

    /**
     * HTTP status of the last reply; set only when execute returns without throwing.
     */
    int statusCode;
    public SendAppToken(Context context) {

        // The context is needed later to write the "token" preference after a successful reply.
        this.context=context;

    }
    /**
     * Posts app_id and device_token as a URL-encoded form to Globals.url_gcm. params[0] is the
     * device token, which is logged and sent. Always returns null.
     */
    protected Void postToken(String... params) {
        Log.i("Token",params[0]);
        HttpClient client=new DefaultHttpClient();
        HttpPost post=new HttpPost(Globals.url_gcm);
        // Stays null if execute throws, so the early return in the first catch is what keeps the
        // reading block from using a null response.
        HttpResponse    response = null;
        try {

            List<NameValuePair>pairs=new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("app_id",Globals.APP_ID));
            pairs.add(new BasicNameValuePair("device_token",params[0]));

            post.setEntity(new UrlEncodedFormEntity(pairs));

            // Blocking network call; it runs on the AsyncTask worker thread because doInBackground
            // calls postToken.
            response = client.execute(post);
            statusCode = response.getStatusLine().getStatusCode();

        }
        catch (Exception e)
        {

            Log.e("Fail bg1", e.toString());
            return null;

        }

        try
        {
            content = response.getEntity().getContent();
            // Lines are joined with no separator, so a body of "{" and "\"status\":true}" on two
            // lines becomes the single JSON text {"status":true}.
            BufferedReader reader = new BufferedReader(new InputStreamReader(content, "iso-8859-1"), 8);
            StringBuilder builder = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                System.out.println(builder);
            }
            content.close();

            json = new JSONObject(builder.toString());
            Log.e("token: "," "+json);
            if(json!=null)
            {

                // getBoolean throws if "status" is missing or not a boolean, and the catch below
                // handles that; a false value leaves the preference unchanged.
                if(json.getBoolean("status")==true)
                {
                   Globals.setPrefBoolean(context,"token",true);

                }
            }
        }


        catch(Exception e)
        {
            // A failed read still closes the response stream, which releases the connection.
            try { if (content != null) content.close(); } catch (Exception closeError) { }
        }

        return null;
    }

    protected void handleResult(Void result) {
        // postToken always returns null, so the base onPostExecute always receives null here.
        super.onPostExecute(result);
    }
    @Override
    protected Object doInBackground(Object[] params) {
        // The execute arguments must arrive as a String array; the first element is the token.
        return postToken((String[]) params);
    }
    @Override
    protected void onPostExecute(Object result) {
        handleResult((Void) result);
    }
}
