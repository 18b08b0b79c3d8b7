/*
 * Callback interface whose single method is handed a ChangeListener.
 */
package com.cyteLin.notify;

public interface ChangeListener {

    void onChange(ChangeListener listener);

}
