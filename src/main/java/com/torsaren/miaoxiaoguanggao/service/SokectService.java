package com.torsaren.miaoxiaoguanggao.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple {@link Service} subclass.
 */
public class SokectService extends Service {

    /**
     * Created once in onCreate and cancelled in onDestroy. Each connect adds a repeating task to
     * it.
     */
    Timer timer;
    String message = "hhhh";


    /**
     * Static, so each new connection replaces the socket that sendMessage and disconnect act on.
     * Volatile, as the connect thread sets it and the main and timer threads read it.
     */
    static volatile Socket socket ;
    PrintWriter writer;


    BufferedReader reader;

    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        timer = new Timer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the "hello" senders, and closing the connection ends its reading thread.
        timer.cancel();
        if (socket != null) {
            disconnect();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A start command connects only while no connection is open, so repeated starts keep the
        // one connection and its one "hello" sender.
        if (socket == null || socket.isClosed()) {
            startConnectThread();
        }


        // Keeps Service's default restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 连接的过程放在线程中运行
     */
    public void startConnectThread(){
        //连接服务器
        new Thread(){
            public void run() {
                connect(System.getProperty("socketHost", "127.0.0.1"), Integer.getInteger("socketPort", 8088));
            }
        }.start();
    }

    /**
     * 唤醒程序
     */
    private void acquireWakeLock() {
        Log.i("mWakelock", "唤醒程序");
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            // The lock is created once and reused. releaseWakeLock nulls the field, so the next
            // acquire creates a fresh one.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "lock");
        }
        wakeLock.acquire();
    }
    /**
     * 释放程序
     */
    private void releaseWakeLock() {
        Log.i("mWakelock", "释放程序");
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
    public void connect(String siteURL,int port){
        try {
            socket = new Socket(siteURL,port);
            // Sends "hello" every 1000 ms, starting 1000 ms after connecting, until the timer is
            // cancelled. After the socket closes, each send fails with an IOException that is
            // caught and printed.
            timer.schedule(new TimerTask(){
                public void run() {
                    sendMessage("hello");
                }
            }, 1000,1000);
            // Blocks this thread until the stream ends, "end" arrives or the socket closes, so the
            // log line below prints only after reading stops.
            readResponses();
            System.out.println("Client is created! site:"+siteURL+" port:"+port);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            // The service was destroyed while connecting and its timer is cancelled.
            disconnect();
        }
    }

    public void readResponses(){
        String line;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // isClosed is checked only between reads. Closing the socket during readLine makes it
            // throw an IOException, which ends the loop through the catch.
            while(!socket.isClosed()){
                line=reader.readLine();
                if(line==null || line.equals("end"))
                    break;
                System.out.println(new Date(System.currentTimeMillis()).toString() + line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void sendMessage(String req){
        try {
            // A new writer is wrapped around the same output stream on every call, and flush
            // pushes each line out immediately.
            PrintWriter writer = new PrintWriter(socket.getOutputStream());
            writer.println(req);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void disconnect(){
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
