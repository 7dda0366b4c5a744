/*
 * Holds the inputs a component's configuration is built from: Arguments identify a component by
 * api key, package name and app version, and Data pairs those arguments with the startup settings
 * for a loader to use. Arguments compare by value, so two instances with the same three strings
 * are interchangeable as map keys.
 */
package com.yandex.metrica.impl.attributes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * The configuration of one reporting component, built by a loader from its arguments and the
 * startup settings.
 */
public abstract class ComponentConfig {

    /**
     * What identifies a component.
     */
    public static class Arguments {
        @Nullable
        public final String apiKey;
        @Nullable
        public final String packageName;
        @Nullable
        public final String appVersion;

        public Arguments(@Nullable String apiKey, @Nullable String packageName, @Nullable String appVersion) {
            this.apiKey = apiKey;
            this.packageName = packageName;
            this.appVersion = appVersion;
        }

        @Nullable
        public String getPackageName() {
            return packageName;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            Arguments that = (Arguments) obj;
            // TextUtils.equals counts two nulls as equal, so Arguments(null, "p", null) equals
            // another Arguments(null, "p", null).
            return TextUtils.equals(apiKey, that.apiKey) && TextUtils.equals(packageName, that.packageName)
                    && TextUtils.equals(appVersion, that.appVersion);
        }

        @Override
        public int hashCode() {
            // A null field hashes as 0, which matches equals treating two nulls as equal; the 31
            // multiplier mixes the three fields in order.
            int result = apiKey != null ? apiKey.hashCode() : 0;
            result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
            result = 31 * result + (appVersion != null ? appVersion.hashCode() : 0);
            return result;
        }
    }

    public static class Data<A extends Arguments> {
        @NonNull
        public final A arguments;
        @NonNull
        public final AppSettings settings;

        public Data(@NonNull A arguments, @NonNull AppSettings settings) {
            this.arguments = arguments;
            this.settings = settings;
        }
    }
}
