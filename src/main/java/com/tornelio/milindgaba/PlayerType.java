/*
 * Has one constant, so valueOf of any other name throws IllegalArgumentException.
 */
package com.tornelio.milindgaba;

/**
 * How tracks are played. Its ordinal goes out as the PLAYER_TYPE extra, which is always 0.
 */
public enum PlayerType {
	STREAM
}
