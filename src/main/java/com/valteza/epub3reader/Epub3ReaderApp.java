/*
 * Keeps the Application in a static field for getApplicationContext; constructing it also creates
 * Setting and MySQLiteManager from that Application, which is what makes Setting.getInstance
 * non-null.
 */
package com.valteza.epub3reader;

import android.app.Application;

import com.valteza.epub3reader.db.MySQLiteManager;

public class Epub3ReaderApp {

    private static Application application;

    public Epub3ReaderApp(Application app){
        application = app;
        new Setting(application);
        new MySQLiteManager(application);
    }

    public static Application getApplicationContext(){
        return application;
    }

}
