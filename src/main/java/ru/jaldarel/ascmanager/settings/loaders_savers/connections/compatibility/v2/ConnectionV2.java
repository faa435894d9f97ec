/*
 * Serializable shape of version 2 connection settings, kept so that saved data can still be read.
 * Its fields match version 1, but it has its own serialVersionUID.
 */
package ru.jaldarel.ascmanager.settings.loaders_savers.connections.compatibility.v2;

import java.io.Serializable;
import java.util.List;

/**
 * Используется для реализации совместимости с настройками подключений версии 2
 */
public final class ConnectionV2 implements Serializable, Cloneable
{
    /**
     * Must stay fixed so that saved version 2 data keeps matching this class.
     */
    private static final long serialVersionUID = -1776669551520979740L;

    private boolean enabled;

    public String name, user, host;

    private List<String> aliases;

    private List<Integer> ports;

    public final List<String> getAliases()
    {
        return aliases;
    }

    public final List<Integer> getPorts()
    {
        return ports;
    }
}
