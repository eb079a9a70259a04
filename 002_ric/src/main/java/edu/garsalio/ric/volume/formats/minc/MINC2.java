/*
 * Reads image dimensions and signedness from a MINC2 file by overriding MINC1 hooks, using the
 * inherited opened NetCDF file and image attributes; each axis length comes from the "length"
 * attribute of the xspace, yspace or zspace variable.
 */
package edu.garsalio.ric.volume.formats.minc;

import edu.garsalio.ric.volume.ImageDimensions;
import edu.garsalio.ric.volume.ReadableHeader;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ucar.nc2.Variable;

public class MINC2 extends MINC1 implements ReadableHeader {

    private static final int[] MAGIC_NUMBER_MINC2 = new int[] { 137, 72, 68, 70 };

    public static final String NAME = "MINC2";
    public static final String ATT_IMAGE_UNSIGNED = "_Unsigned";

    @Override
    public ImageDimensions getImageDimensions() {
        // Each axis length goes into the dims slot its index names, so these values must lie
        // within 0 to 2.
        int[] indices = getDimensionIndices();
        int[] dims = new int[3];

        List<Variable> vars = ncfile.getVariables();
        for (Variable var : vars) {
            String name = var.getShortName();
            if (name.equals("xspace")) {
                dims[indices[0]] = var.findAttribute("length").getValues().getInt(0);
            } else if (name.equals("yspace")) {
                dims[indices[1]] = var.findAttribute("length").getValues().getInt(0);
            } else if (name.equals("zspace")) {
                dims[indices[2]] = var.findAttribute("length").getValues().getInt(0);
            }
        }

        // A slot that no space variable fills stays 0; dims is passed in reverse order.
        return new ImageDimensions(dims[2], dims[1], dims[0], 1);
    }

    @Override
    protected int[] getMagicNumber() {
        return MAGIC_NUMBER_MINC2;
    }

    @Override
    protected boolean isUnsignedByMetadata() {
        // A missing or blank attribute yields false; otherwise only the trimmed text "true" counts
        // as unsigned, so "TRUE" or "1" does not.
        String signtype = imageAttributes.get(ATT_IMAGE_UNSIGNED);
        if (StringUtils.isNotBlank(signtype)) {
            signtype = signtype.trim();
            return signtype.equals("true");
        }
        return false;
    }

    @Override
    public String getPluginName() {
        return NAME;
    }
}
