package gran.app.adapter.kernel;

import gran.app.adapter.Adapter;

/**
 * Base Kernel Adapter Interface
 *
 *
 */
public interface KernelAdapter extends Adapter
{
}
