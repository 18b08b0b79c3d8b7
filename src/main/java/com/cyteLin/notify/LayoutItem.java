package com.cyteLin.notify;

/**
 * One laid-out item of a LayoutState.
 */
public class LayoutItem {
}
