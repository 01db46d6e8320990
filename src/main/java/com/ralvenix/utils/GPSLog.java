/*
 * Keeps one static list of GPS points shared by all callers, created on demand and dropped by
 * removePointsArray.
 */
package com.ralvenix.utils;

import java.util.ArrayList;

public class GPSLog {

	public double longitude;
	public double latitude;
	public double altitude;
	public int type;
	
	private static ArrayList<GPSLog> points = null;
	GPSLog(double latitude, double longitude, double altitude, int type){
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.type = type;
	}
	
	public static void createNewPointsArray(){
		GPSLog.points = new ArrayList<GPSLog>();
	}
	
	public static void removePointsArray(){
		GPSLog.points = null;
	}
	
	/**
	 * Returns null before the first add or after removePointsArray.
	 */
	public static ArrayList<GPSLog> getPointsArray(){
		return points;
	}
	
	public static void addNewPointToArray(double latitude, double longitude, double altitude, int type){
		// The list is created lazily, so adding works even after it was removed.
		if(points==null)
			createNewPointsArray();
		points.add(new GPSLog(latitude,longitude,altitude, type));
	}
}
