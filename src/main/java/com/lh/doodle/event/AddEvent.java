/*
 * Empty event class that carries no data, so its type alone is the signal.
 */
package com.lh.doodle.event;

public class AddEvent {
}
