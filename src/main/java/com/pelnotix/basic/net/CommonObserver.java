package com.pelnotix.basic.net;

import com.pelnotix.basic.ui.CommonFragment;
import com.prilaria.core.rx.SimpleResourceObserver;

/** SimpleResourceObserver bound to a page of this module. */
public abstract class CommonObserver<T> extends SimpleResourceObserver<T> {
    public CommonObserver(CommonFragment fragment) {
        super(fragment);
    }
}
