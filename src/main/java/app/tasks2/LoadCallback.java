package app.tasks2;

import app.bridge.PackedDateTime;

/**
 * Загрузки регистрации
 */

public interface LoadCallback {
	  /**
     * Операция произошла
     * @param success {@code true} если была загружена, иначе {@code false}
     */
	void onDateTimeLoaded(PackedDateTime dateTime,boolean success);
}
