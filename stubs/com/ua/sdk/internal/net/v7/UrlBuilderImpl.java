// Stand-in for the Under Armour SDK's UrlBuilderImpl (not served here): the SDK's service URL builder; this stand-in calls no server, so it holds nothing.
package com.ua.sdk.internal.net.v7;

public class UrlBuilderImpl {
}
