package com.telvavia.aslam;

// SKELETON: to be written (screens).
public class TrackResult {
}
