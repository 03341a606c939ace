package com.belrarix.amm.client.production.old;

import com.belrarix.amm.client.production.LabelDescription;

/**
 * The label description of the old production database: the same fields and JSON keys as
 * {@link LabelDescription}.
 */
public class oldLabelDescription extends LabelDescription {
}
