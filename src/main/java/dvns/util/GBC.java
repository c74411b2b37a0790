package dvns.util;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints built in one call, with no insets and no padding.
 */
@SuppressWarnings("serial")
public class GBC extends GridBagConstraints
{
    public GBC(int gridx, int gridy, int gridwidth, int gridheight,
               double weightx, double weighty, int anchor, int fill)
    {
        super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill,
              new Insets(0, 0, 0, 0), 0, 0);
    }
}
