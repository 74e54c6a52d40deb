/*
 * Maps one int index to another int through a single method.
 */
package com.dorlafen.global;

public interface IntMapper {

    int map(int index);

}
