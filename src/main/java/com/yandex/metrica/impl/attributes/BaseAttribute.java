/*
 * Shared core of every attribute: it holds the key, name, name validator and update chain. It
 * builds a fresh proto carrying the key and name, and checks the name before an update. Both
 * subclasses shown call isValid before touching storage.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoBooleanValue;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoNumberValue;

public abstract class BaseAttribute implements AttributeSource, AttributeUpdater {

    private final int key;

    @NonNull
    private final String name;

    @NonNull
    private final AttributeValidator<String> validator;

    @NonNull
    private final UpdateChain chain;

    BaseAttribute(int key, @NonNull String name,
                  @NonNull AttributeValidator<String> validator,
                  @NonNull UpdateChain chain) {
        this.key = key;
        this.name = name;
        this.validator = validator;
        this.chain = chain;
    }

    @NonNull
    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    @NonNull
    public UpdateChain getChain() {
        return chain;
    }

    @NonNull
    @Override
    public final ProtoAttribute toProto() {
        // Both sub-messages start non-null with default values, so chains and fillProto can set
        // flags or values without null checks. The name is encoded with the platform charset.
        ProtoAttribute protoAttribute = new ProtoAttribute();
        protoAttribute.type = getKey();
        protoAttribute.name = getName().getBytes();
        protoAttribute.numberValue = new ProtoNumberValue();
        protoAttribute.booleanValue = new ProtoBooleanValue();
        return protoAttribute;
    }

    /**
     * Validates the name, not the value. On failure it logs the name, type name and the
     * validator's description when logging is enabled, then returns false so the caller skips the
     * update.
     */
    protected boolean isValid() {
        boolean isValid = false;
        ValidationResult result = validator.validate(getName());
        if (result.isValid()) {
            isValid = true;
        } else {
            if (Logger.getInstance().isEnabled()) {
                Logger.getInstance().info("Attribute " + getName() + " of type "
                        + AttributeType.getTypeName(getKey()) + " is skipped because " + result.getDescription());
            }
        }
        return isValid;
    }

}
