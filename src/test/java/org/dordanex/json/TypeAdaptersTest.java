/*
 * Checks that the Color, Integer and enum adapters round-trip values: each value written by toJSON
 * and read back by fromJSON must equal the original.
 */
package org.dordanex.json;

import java.awt.Color;
import java.lang.annotation.ElementType;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test of Type Adapters
 * 
 * 
 */
public class TypeAdaptersTest
{

    @Test
    public void testColor() throws Exception
    {
        final TypeAdapter<Color> ta = TypeAdapters.getColorAdapter();
        for (final Color c : new Color[] { Color.RED, Color.GREEN, Color.BLUE, Color.CYAN })
        {
            // These constants are opaque, so the alpha digits that toJSON drops are restored
            // unchanged by decoding.
            Assert.assertEquals(c, ta.fromJSON(ta.toJSON(c)));
        }
    }

    @Test
    public void testInt() throws Exception
    {
        final TypeAdapter<Integer> ta = TypeAdapters.getIntAdapter();
        // Integer.MAX_VALUE covers the top of the range; toJSON returns the Integer itself, so
        // fromJSON takes its Integer branch.
        for (final Integer c : new Integer[] { Integer.MAX_VALUE, 0, 5 })
        {
            Assert.assertEquals(c, ta.fromJSON(ta.toJSON(c)));
        }
    }

    @Test
    public void testEnum() throws Exception
    {
        final TypeAdapter<ElementType> ta = TypeAdapters.forEnum(ElementType.class);
        final TypeAdapter<ElementType> taLC = TypeAdapters.forEnumLowerCase(ElementType.class);
        for (final ElementType e : ElementType.values())
        {
            Assert.assertEquals(e, ta.fromJSON(ta.toJSON(e)));
            // The upper-case name from the plain adapter is fed to the lower-case adapter, showing
            // that its fromJSON also accepts names already in upper case.
            Assert.assertEquals(e, taLC.fromJSON(ta.toJSON(e)));
        }
    }
}
