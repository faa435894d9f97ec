/*
 * Serializable shape of version 1 connection settings, kept so older saved connections can still
 * be read. The fixed serialVersionUID must stay unchanged, or reading such data fails.
 */
package ru.jaldarel.ascmanager.settings.loaders_savers.connections.compatibility.v1;

import java.io.Serializable;
import java.util.List;

/**
 * Используется для реализации совместимости с настройками подключений версии 1
 */
public final class ConnectionV1 implements Serializable, Cloneable
{
    /**
     * Changing this value breaks reading of saved version 1 data.
     */
    private static final long serialVersionUID = 5926490842234850106L;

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
