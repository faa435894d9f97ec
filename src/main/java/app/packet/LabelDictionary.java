/*
 * Holds a fixed lookup table from brace-wrapped English tags to Russian display text. The tags
 * cover channel names, units, short symbols and a few other words. The table is filled once when
 * the class loads and is exposed as a public static map. A lookup for an absent key gets null from
 * HashMap.get.
 */
package app.packet;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract with no abstract members, so it cannot be instantiated; callers use labels directly.
 */
public abstract class LabelDictionary {

    /**
     * A raw-typed anonymous HashMap subclass whose instance initializer runs the puts below. Keys
     * include the braces and are matched exactly, so "{HL}" and "{Hook Load}" are separate
     * entries. A later put with an existing key would replace the earlier value.
     */
    public static Map labels = new HashMap() {{
        // Long quantity names and English units map to full Russian names and unit abbreviations,
        // for example "{MPa}" to "МПа".
        put("{Hook Load}", "Нагрузка на крюке");
        put("{tf}", "тс");
        put("{Tong Torque}", "Момент на трубном ключе");
        put("{kN*m}", "кН*м");
        put("{Power Tong}", "Момент на машинном ключе");
        put("{tf*m}", "тс*м");
        put("{kgs*m}", "кгс*м");
        put("{Rotary Torque}", "Момент на роторе");
        put("{Rotary Rpm}", "Обороты ротора");
        put("{Rpm}", "об/мин");
        put("{Pump Rpm}", "Обороты насоса");
        put("{Pump Spm}", "Ходы насоса");
        put("{Spm}", "ход/мин");
        put("{Pump Pressure}", "Давление в манифольде");
        put("{MPa}", "МПа");
        put("{Flow-in}", "Расход бурового раствора на входе");
        put("{Flow-out}", "Расход на выходе");
        put("{L/s}", "л/с");
        put("{L/m}", "л/мин");
        put("{Mud Density}", "Плотность бурового раствора");
        put("{Density}", "Плотность раствора");
        put("{gr/cm3}", "Г/куб.см");
        put("{Pit Volume}", "Уровень бурового раствора");
        put("{cm}", "см");
        put("{m3}", "куб.м");
        put("{Landing Depth}", "Глубина спуска колонны");
        put("{m}", "м");
        put("{Running Speed}", "Скорость спуска-подъема");
        put("{m/s}", "м/c");
        put("{Drilling Rate}", "Скорость проходки");
        put("{m/h}", "м/ч");
        put("{Hook position}", "Положение крюкоблока над ротором");
        put("{Bit Load}", "Нагрузка на долото");
        put("{Gas concentration}", "Загазованность");
        put("{Flow Rate}", "Расход");
        put("{Speed Winches}", "Обороты лебедки");
        put("{Fuel Volume}", "Объем топлива");
        put("{Fluid Flow}", "Расход жидкости");
        put("{Fluid Flow Rate}", "Текущий расход");
        put("{Fluid Temperature}", "Температура жидкости");
        put("{Pressure}", "Давление");
        put("{Temperature}", "Температура");
        put("{Hydraulic Rotary Torque}", "Момент на гидророторе");
        put("{Hydraulic Rotary Rpm}", "Обороты гидроротора");
        put("{Guy Force}", "Сила оттяжки");
        put("{Bottom Rotary Torque}", "Момент на нижнем роторе");
        put("{Top Rotary Torque}", "Момент на верхнем роторе");
        put("{Bottom Rotary Rpm}", "Обороты нижнего ротора");
        put("{Top Rotary Rpm}", "Обороты верхнего ротора");
        put("{Depth Tool}", "Глубина инструмента");

        // Short tags map to compact symbols, such as "{PP}" to "Pвх". Numbered variants "{PV1}" to
        // "{PV4}" get matching numbered symbols.
        put("{HL}", "Wк");
        put("{TT}", "Mтк");
        put("{PT}", "Mмк");
        put("{RT}", "Mрот");
        put("{R}", "Nрот");
        put("{Pump}", "Nнас");
        put("{Pump1}", "Nнас1");
        put("{Pump2}", "Nнас2");
        put("{PP}", "Pвх");
        put("{FI}", "Qвх");
        put("{MD}", "Rpac");
        put("{PV}", "H");
        put("{PV1}", "H1");
        put("{PV2}", "H2");
        put("{PV3}", "H3");
        put("{PV4}", "H4");
        put("{LD}", "Lк");
        put("{RS}", "Vсп");
        put("{DR}", "Vпр");
        put("{HP}", "Hк");
        put("{BL}", "Wд");
        put("{GC}", "ПДК");
        // These map to whole words rather than symbols.
        put("{Current}", "Токовый");
        put("{Strain}", "Тензометрический");
        put("{Unknown}", "Неизвестный");
        put("{Summer}", "летнее");
        put("{Winner}", "зимнее");
        put("{none}", "нет");

        // A further group of short tags: "{L}" is a unit, while the rest map to symbols such as
        // "{FO}" to "Qвых".
        put("{L}", "л");
        put("{F}", "Q");
        put("{FR}", "Qт");
        put("{FV}", "Vт");
        put("{FF}", "Qж");
        put("{FT}", "Тж");
        put("{FFR}", "Qтек");
        put("{HRT}", "Мгр");
        put("{HRR}", "Nгр");
        put("{FO}", "Qвых");
        put("{BRT}", "Mрот.н");
        put("{TRT}", "Mрот.в");
        put("{BRR}", "Nрот.н");
        put("{TRR}", "Nрот.в");
        put("{DT}", "Lи");
        // Tags with digits map to the same codes written in Cyrillic letters.
        put("{IVE50}", "ИВЭ50");
        put("{DEL150}", "ДЭЛ150");
        put("{DEL140}", "ДЭЛ140");
        put("{DEL150V}", "ДЭЛ150В");
    }};

}
