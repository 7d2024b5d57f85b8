/*
 * Stand-in for the Facebook SDK 3.x (not part of this repository): a Graph API user.
 */
package com.facebook.model;

/**
 * Unlike the SDK's GraphUser, this has no getters such as getId or getName.
 */
public interface GraphUser extends GraphObject {
}
