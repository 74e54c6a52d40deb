/*
 * An interface declaring no members, so implementing it adds just a type.
 */
package com.dorlafen.global;

public interface Marker  {
 }
