/*
 * Editor that the repository panel reads a telegram string from and loads one into; object forms
 * are also offered.
 */
package com.belrarix.amm.client.gui.telegram.repository;

import com.belrarix.amm.telegram.SmartAMMTelegram;

public interface ITelegramEditor {
    SmartAMMTelegram getTelegram();
    String getTelegramString();
    void setValuesFromTelegram(SmartAMMTelegram telegram);
    void setValuesFromTelegramString(String telegramString);
}
