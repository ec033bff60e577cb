/*
 * Lists the update flow states, each carrying the string used to store or send it, the button
 * label, the detail line and whether work is in progress; fromWireValue turns a stored string back
 * into a state.
 */
package ru.dalvitra.driverassistant.remote

/**
 * isBusy defaults to false, so only Checking and Downloading are marked busy.
 */
enum class RemoteUpdateStatus(
    val wireValue: String,
    val buttonText: String,
    val detailText: String,
    val isBusy: Boolean = false
) {
    Idle("idle", "Проверить тестовое обновление", ""),
    Checking("checking", "Проверяю обновление…", "Запрашиваю доступную версию", true),
    Downloading("downloading", "Загружаю обновление…", "Не закрывайте Азимут", true),
    UpToDate("up_to_date", "Проверить ещё раз", "Установлена актуальная тестовая версия"),
    Unavailable("unavailable", "Повторить проверку", "Тестовое обновление пока недоступно"),
    DownloadFailed("download_failed", "Повторить загрузку", "Не удалось безопасно скачать обновление"),
    PermissionRequired(
        "permission_required",
        "Проверить после разрешения",
        "Разрешите установку из Азимута и вернитесь сюда"
    ),
    InstallerOpened("installer_opened", "Проверить ещё раз", "Подтвердите установку в системном окне"),
    InstallerFailed("installer_failed", "Повторить установку", "Не удалось открыть системный установщик");

    companion object {
        /**
         * Null or unknown values, for example "installing", fall back to Idle.
         */
        fun fromWireValue(value: String?): RemoteUpdateStatus =
            entries.firstOrNull { it.wireValue == value } ?: Idle
    }
}
