package com.yandex.metrica.impl;

import com.yandex.metrica.impl.attributes.AttributeStorage;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer;
import com.yandex.metrica.impl.attributes.AttributesProto.ProtoAttributesContainer.ProtoAttribute;
import com.yandex.metrica.impl.attributes.BackoffRetryPolicy;
import com.yandex.metrica.impl.attributes.BooleanAttribute;
import com.yandex.metrica.impl.attributes.ConditionalFlagChain;
import com.yandex.metrica.impl.attributes.ConditionalUpdateChain;
import com.yandex.metrica.impl.attributes.DoubleAttribute;
import com.yandex.metrica.impl.attributes.DoubleIncrementAttribute;
import com.yandex.metrica.impl.attributes.ForcedAttribute;
import com.yandex.metrica.impl.attributes.IdentifiersBuilder;
import com.yandex.metrica.impl.attributes.KeyNameValidator;
import com.yandex.metrica.impl.attributes.PassThroughHandler;
import com.yandex.metrica.impl.attributes.ProtoEventMessage;
import com.yandex.metrica.impl.attributes.ProtoMessage;
import com.yandex.metrica.impl.attributes.ProtoStringMessage;
import com.yandex.metrica.impl.attributes.RequestProto;
import com.yandex.metrica.impl.attributes.RetryPolicy;
import com.yandex.metrica.impl.attributes.StringAttribute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The metrics library's example: a caller that runs each of the library's jobs once with input it
 * makes and prints what comes back. Robolectric gives it a Context, SQLite and Android's
 * collections. Run with: mvn test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        AttributeStorage profile = profileAttributes();
        serialiseAttributes(profile);
        messageRoundTrips();
        retryPolicies();
        identifiers();
        reportMessage();
        locationMessage();
    }

    private AttributeStorage profileAttributes() {
        AttributeStorage storage = new AttributeStorage();
        KeyNameValidator validator = new KeyNameValidator();
        PassThroughHandler handler = new PassThroughHandler();
        new StringAttribute("city", "Moscow", value -> value, validator,
                new ConditionalUpdateChain(handler)).update(storage);
        new DoubleAttribute("height", 1.7, validator, new ConditionalUpdateChain(handler)).update(storage);
        new DoubleAttribute("height", 1.8, validator, new ConditionalUpdateChain(handler)).update(storage);
        new BooleanAttribute("subscribed", true, validator, new ConditionalUpdateChain(handler)).update(storage);
        new DoubleIncrementAttribute("purchases", 2.5).update(storage);
        new DoubleIncrementAttribute("purchases", 1.5).update(storage);
        new StringAttribute("first_source", "ads", value -> value, validator,
                new ConditionalFlagChain(handler)).update(storage);
        new StringAttribute("first_source", "search", value -> value, validator,
                new ConditionalFlagChain(handler)).update(storage);
        new ForcedAttribute(0, "device_name", validator, handler).update(storage);
        new StringAttribute("appmetrica_reserved", "refused", value -> value, validator,
                new ConditionalUpdateChain(handler)).update(storage);
        System.out.println("Profile attributes:");
        for (ProtoAttribute attribute : storage.toProto().attributes) {
            System.out.println("  " + describe(attribute));
        }
        return storage;
    }

    private void serialiseAttributes(AttributeStorage storage) throws Exception {
        byte[] bytes = ProtoMessage.toByteArray(storage.toProto());
        ProtoAttributesContainer read = ProtoMessage.mergeFrom(new ProtoAttributesContainer(), bytes);
        System.out.println("Attributes serialised to " + bytes.length + " bytes, read back "
                + read.attributes.length + " attributes");
    }

    private void messageRoundTrips() throws Exception {
        ProtoStringMessage string = new ProtoStringMessage();
        string.value = "session";
        string.startTime = 1700000000000L;
        byte[] stringBytes = ProtoMessage.toByteArray(string);
        ProtoStringMessage stringRead = ProtoMessage.mergeFrom(new ProtoStringMessage(), stringBytes);
        System.out.println("ProtoStringMessage " + Arrays.toString(stringBytes) + " -> value="
                + stringRead.value + " startTime=" + stringRead.startTime);

        ProtoEventMessage event = new ProtoEventMessage();
        event.type = 4;
        event.amount = 9.99;
        event.key = "purchase".getBytes();
        event.nested = new ProtoEventMessage.ProtoNestedBytesMessage();
        event.nested.first = "receipt".getBytes();
        ProtoEventMessage eventRead = ProtoMessage.mergeFrom(new ProtoEventMessage(),
                ProtoMessage.toByteArray(event));
        System.out.println("ProtoEventMessage -> type=" + eventRead.type + " amount=" + eventRead.amount
                + " key=" + new String(eventRead.key) + " nested.first=" + new String(eventRead.nested.first));
    }

    private void retryPolicies() {
        RetryPolicy policy = new BackoffRetryPolicy(2);
        int attempts = 0;
        policy.schedule();
        while (policy.shouldRetry()) {
            attempts++;
            policy.markFailure();
            policy.schedule();
        }
        System.out.println("BackoffRetryPolicy(2) made " + attempts + " attempts");
    }

    private void identifiers() throws Exception {
        IdentifiersBuilder builder = new IdentifiersBuilder();
        System.out.println("Identifiers, none set: " + builder.toJsonString());
        builder.setUuid("5f1c2b7e");
        builder.setDeviceId("device-1");
        builder.setAndroidId("");
        System.out.println("Identifiers: " + builder.toJsonString());
    }

    private void reportMessage() throws Exception {
        RequestProto.Report.Session.Event event = new RequestProto.Report.Session.Event();
        event.name = "purchase";
        event.value = "{\"price\":9.99}".getBytes();
        event.time = 1700000000000L;
        RequestProto.Report.Session session = new RequestProto.Report.Session();
        session.id = 1;
        session.description = new RequestProto.Report.Session.SessionDescription();
        session.description.locale = "en_US";
        session.events = new RequestProto.Report.Session.Event[]{event};
        RequestProto.Report report = new RequestProto.Report();
        report.requestParameters = new RequestProto.Report.RequestParameters();
        report.requestParameters.uuid = "5f1c2b7e";
        report.sessions = new RequestProto.Report.Session[]{session};
        byte[] bytes = ProtoMessage.toByteArray(report);
        RequestProto.Report read = ProtoMessage.mergeFrom(new RequestProto.Report(), bytes);
        RequestProto.Report.Session.Event readEvent = read.sessions[0].events[0];
        System.out.println("Report of " + bytes.length + " bytes read back: uuid=" + read.requestParameters.uuid
                + " session " + read.sessions[0].id + " (" + read.sessions[0].description.locale + ") event "
                + readEvent.name + " " + new String(readEvent.value) + " at " + readEvent.time);
    }

    private void locationMessage() throws Exception {
        RequestProto.Builder.LocationEntry location = new RequestProto.Builder.LocationEntry();
        location.incrementalId = 1;
        location.time = 1700000000000L;
        location.latitude = 55.7558;
        location.longitude = 37.6173;
        location.altitude = -12;
        location.provider = 1;
        RequestProto.Builder.NetworkEntry network = new RequestProto.Builder.NetworkEntry();
        network.key = 1;
        network.value = 1700000000000L;
        network.wifiAccessPoints = new RequestProto.Builder.NetworkEntry.WifiAccessPoint[]{
                new RequestProto.Builder.NetworkEntry.WifiAccessPoint()};
        network.wifiAccessPoints[0].ssid = "home";
        RequestProto.Builder message = new RequestProto.Builder();
        message.locations = new RequestProto.Builder.LocationEntry[]{location};
        message.networks = new RequestProto.Builder.NetworkEntry[]{network};
        byte[] bytes = ProtoMessage.toByteArray(message);
        RequestProto.Builder read = ProtoMessage.mergeFrom(new RequestProto.Builder(), bytes);
        RequestProto.Builder.LocationEntry readLocation = read.locations[0];
        System.out.println("Location message of " + bytes.length + " bytes read back: " + readLocation.latitude
                + "," + readLocation.longitude + " altitude " + readLocation.altitude + " provider "
                + readLocation.provider + ", wifi " + read.networks[0].wifiAccessPoints[0].ssid);
    }

    private static String describe(ProtoAttribute attribute) {
        return new String(attribute.name) + " type=" + attribute.type
                + " string=" + new String(attribute.numberValue.name)
                + " number=" + attribute.numberValue.doubleA
                + " counter=" + attribute.numberValue.doubleB
                + " boolean=" + attribute.numberValue.flag
                + " flags=" + attribute.booleanValue.first + "/" + attribute.booleanValue.second;
    }
}
