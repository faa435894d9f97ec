package ru.jaldarel.ascmanager.gui.video;

/**
 * Tablet variant with no behaviour of its own.
 */
public class CVideoTabletActivity extends CVideoActivity
{
   // все функции общие с основным классом
}
