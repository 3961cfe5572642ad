package com.mellador.stat;

import com.mellador.httplib.okhttp.RequestParams;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Fetches time from the Date header of an HTTP response rather than from the body.
 */
public class ServerTime {

    public static String fetchDateJson(){
        return HttpRequester.getInstance().httpGet("https://sdk-assets.example/union_sdk/v1.1/date.json");
    }

    /**
     * Waits at most 2000 ms, then falls back to the device clock; a failed request or a reply
     * without a Date header gives the device clock too.
     */
    public static Long fetchServerTimeMillis(){

        FutureTask<Long> timeTask = new FutureTask<Long>(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                try {
                    URL url = new URL(RequestParams.resolveUrl("https://sdk-assets.example/union_sdk/date.json"));//取得资源对象
                    URLConnection uc = url.openConnection();//生成连接对象
                    uc.setConnectTimeout(2000);
                    uc.setReadTimeout(2000);
                    uc.connect(); //发出连接
                    // getDate returns 0 when the response has no Date header: the device clock then.
                    long date = uc.getDate(); //取得网站日期时间
                    ((HttpURLConnection) uc).disconnect();

                    return date != 0 ? date : System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return System.currentTimeMillis();
            }
        });

        // A new thread is started on every call, and a timed-out task keeps running in the
        // background until the connection's own timeouts end it.
        new Thread(timeTask).start();

        Long time;
        try {
            time = timeTask.get(2000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            time = System.currentTimeMillis();
        }

        return time;
    }

    /**
     * Blocking with no timeout; it returns "" on failure. The output is formatted in the device's
     * default time zone.
     */
    public static String fetchServerDateString(){
        try {
            URL url = new URL(RequestParams.resolveUrl("https://sdk-assets.example/union_sdk/date.json"));//取得资源对象
            URLConnection uc = url.openConnection();//生成连接对象
            uc.connect(); //发出连接
            long date = uc.getDate(); //取得网站日期时间
            ((HttpURLConnection) uc).disconnect();
            SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            Calendar  calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date);
            return formatter.format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same format and timeout as above. A timeout or a failed request yields the local time.
     */
    public static String fetchServerDateStringWithTimeout(){

        Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        FutureTask<String> timeTask = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    URL url = new URL(RequestParams.resolveUrl("https://sdk-assets.example/union_sdk/date.json"));//取得资源对象
                    URLConnection uc = url.openConnection();//生成连接对象
                    uc.setConnectTimeout(2000);
                    uc.setReadTimeout(2000);
                    uc.connect(); //发出连接
                    long date = uc.getDate(); //取得网站日期时间
                    ((HttpURLConnection) uc).disconnect();
                    SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
                    Calendar  calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(date);
                    return formatter.format(calendar.getTime());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
            }
        });

        new Thread(timeTask).start();

        String time;
        try {
            time = timeTask.get(2000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            time = format.format(System.currentTimeMillis());
        }

        return time;
    }
}
