// Stand-in for an obfuscated AMap SDK internal (com.amap.api.mapcore.ac, the map's delegate for an
// overlay). Only its shape is given, so that xiaoq/XiaoqWarnService's anonymous polygon delegate compiles;
// nothing in the stand-ins calls these methods.
package com.amap.api.mapcore;

import android.os.RemoteException;

import javax.microedition.khronos.opengles.GL10;

public interface ac {

    boolean a(ac other) throws RemoteException;

    void a(boolean flag) throws RemoteException;

    void a(GL10 gl) throws RemoteException;

    void a(float value) throws RemoteException;

    boolean a();

    void b() throws RemoteException;

    String c() throws RemoteException;

    float d() throws RemoteException;

    boolean e() throws RemoteException;

    int f() throws RemoteException;

    void g() throws RemoteException;

    void j();

    boolean k();
}
