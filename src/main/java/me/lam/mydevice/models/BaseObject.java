package me.lam.mydevice.models;

/**
 * Base of the models that DeviceInfoCollector fills and posts. FieldBindingFragment shows each
 * field that a model declares, so a model holds only public fields.
 */
public abstract class BaseObject {
}
