/*
 * Carries no data; only its class tells it apart.
 */
package com.leo.bus.model;

public class BaseMarker {}
