package io.dcloud.feature.uniapp.common;

/** Stand-in for the app framework's module base class whose modules the host destroys with the page. */
public abstract class UniDestroyableModule extends UniModule {

    public abstract void destroy();
}
