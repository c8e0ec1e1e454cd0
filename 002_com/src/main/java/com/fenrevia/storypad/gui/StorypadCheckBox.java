/*
 * Builds a check box from a JDOM element: Name becomes its label and Comment its tooltip, while
 * Field, Operator and Value are kept for callers to read back as a condition.
 */
package com.fenrevia.storypad.gui;

import javax.swing.JCheckBox;

import org.jdom.Element;

public class StorypadCheckBox extends JCheckBox
{
    private String field = "";
    private String operand = "";
    private String value = "";

    public StorypadCheckBox(Element cb_definition)
    {
        String mode = cb_definition.getAttributeValue("Name");
        String tooltip = cb_definition.getAttributeValue("Comment");

        field = cb_definition.getAttributeValue("Field");
        // Lower-cased so operator comparisons ignore case; a missing Operator attribute makes this
        // line throw NullPointerException.
        operand = cb_definition.getAttributeValue("Operator").toLowerCase();
        value = cb_definition.getAttributeValue("Value");

        setText(mode);
        setToolTipText(tooltip);
    }

    public String getField()
    {
        return field;
    }

    public String getOperand()
    {
        return operand;
    }

    public String getValue()
    {
        return value;
    }
}
