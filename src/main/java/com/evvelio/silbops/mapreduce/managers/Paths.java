/*
 * Path pieces for the coordination tree, joined by callers: EXIT_POINT + CURRENT gives
 * "/exitpoint/instances", whose child count sizes the matcher's exit-point selector.
 */
package com.evvelio.silbops.mapreduce.managers;

public interface Paths {
	String SCALING = "/scaling";
	String ACCESS_POINT = "/accesspoint";
	String 	MATCHER = "/matcher";
	String 	EXIT_POINT = "/exitpoint";
	String CONNECTION_POINT = "/connectionpoint";
	String CURRENT = "/instances";
	String NEW = "/newinstances";
	String PROVISION = "/provision";
	String DISPOSE = "/dispose";
	String BARRIER = "/barrier";
	String SLICE = "/slice-";
	String STATE = "/state";
	String IP = "/ip";
	String PORT = "/port";
}
