/*
 * Empty type that carries no fields or behaviour of its own.
 */
package com.lanvoza.model;

public class RoutineProductSeparator {
}
