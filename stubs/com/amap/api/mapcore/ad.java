// Stand-in for an obfuscated AMap SDK internal (com.amap.api.mapcore.ad, the map's delegate for a polygon,
// which com.amap.api.maps.model.Polygon is built on). Only its shape is given, so that
// xiaoq/XiaoqWarnService's anonymous delegate compiles; the Polygon stand-in keeps its points and computes
// contains() itself and never calls these methods.
package com.amap.api.mapcore;

import android.os.RemoteException;

import com.amap.api.maps.model.LatLng;

import java.util.List;

public interface ad extends ac {

    boolean a(LatLng latLng) throws RemoteException;

    void a(List<LatLng> points) throws RemoteException;

    void a(int value) throws RemoteException;

    void b(int value) throws RemoteException;

    void b(float value) throws RemoteException;

    float h() throws RemoteException;

    int i() throws RemoteException;

    List<LatLng> l() throws RemoteException;

    int m() throws RemoteException;
}
