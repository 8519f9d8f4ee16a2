/*
 * Feeds JSON through the hand-written kotlinx serializers using the nonstrict Json configuration.
 * The tests check that unknown keys are ignored, that absent optional keys fall back to "" or 0,
 * and that absent required keys raise MissingFieldException. They also check that the legacy
 * Environment form converts to EnvInfo. Test strings use single quotes for readability, and parse
 * turns them into double quotes before parsing.
 */
package com.dorsazo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.MissingFieldException;
import kotlinx.serialization.json.Json;

import org.junit.Test;

/** The hand-written serializers parse the backend's and the legacy server's JSON as the network core does. */
public class SerializersTest {
    private static <T> T parse(KSerializer<T> serializer, String json) {
        // Every apostrophe becomes a double quote, so no test value can contain an apostrophe. The
        // nonstrict configuration is what lets keys such as server and x through without an error.
        return Json.Default.getNonstrict().parse(serializer, json.replace('\'', '"'));
    }

    @Test
    public void lookupAndStatusParse() {
        LookupRst rst = parse(LookupRst.Companion.serializer(), "{'data': {'US': [{'name': 'n', 'node_id': 'us-01',"
                + " 'ip_addr': '127.0.0.1', 'port': 80, 'base_url': 'http://127.0.0.1', 'c_port': 8080, 'weight': 3},"
                + " {'node_id': 'us-02'}], 'NTP': []}, 'server': 'extra'}");
        // Groups keep the order in which they appear in the JSON: US first, then NTP.
        assertEquals(Arrays.asList("US", "NTP"), Arrays.asList(rst.getData().keySet().toArray()));
        List<LookupNode> us = rst.getData().get("US");
        // toNode takes the group name as its first field; c_host and the field after it are absent
        // and become "", and weight does not appear in Node at all.
        assertEquals(new Lookup.Node("US", "us-01", "127.0.0.1", 80, "http://127.0.0.1", "", "", 8080), us.get(0).toNode("US"));
        // A node with only node_id gets "" for every string field and 0 for both ports.
        assertEquals(new LookupNode("", "us-02", "", 0, "", "", "", 0), us.get(1));
        assertTrue(rst.getData().get("NTP").isEmpty());

        // The unknown key x is ignored; the three known fields are read as given.
        Rst status = parse(Rst.Companion.serializer(), "{'rst': 'error', 'error_code': 415, 'error_msg': 'token', 'x': 1}");
        assertEquals("error", status.getRst());
        assertEquals(415, status.getErrorCode());
        assertEquals("token", status.getErrorMsg());
        Rst ok = parse(Rst.Companion.serializer(), "{'rst': 'ok'}");
        // Without error_code and error_msg, an ok status defaults to 0 and "".
        assertEquals(0, ok.getErrorCode());
        assertEquals("", ok.getErrorMsg());

        // rst is required in Rst and data is required in LookupRst; the second call fails even
        // though its JSON has a nodes object.
        assertThrows(MissingFieldException.class, () -> parse(Rst.Companion.serializer(), "{'error_code': 1}"));
        assertThrows(MissingFieldException.class, () -> parse(LookupRst.Companion.serializer(), "{'nodes': {}}"));
    }

    @Test
    public void legacyEnvironmentBecomesEnvInfo() {
        // The two environments differ in the nodes' base_url lists, and the devices include a
        // complete one, one without support_rotate and one with only device_model.
        EnvInfo info = parse(Environment.Companion.serializer(), "{'nodes': [{'name_en': 'prod', 'name_cn': 'P',"
                + " 'base_url': ['http://127.0.0.1'], 'ntp': 'x'}, {'name_en': 'wanda', 'name_cn': 'W', 'base_url': []}],"
                + " 'supported_devices': [{'device_model': 'normal_device', 'did_obtain_method': 'mac', 'support_rotate': true,"
                + " 'hardware_type': 'tv'}, {'device_model': 'X1', 'did_obtain_method': 'sn', 'hardware_type': 'box'},"
                + " {'device_model': 'half'}]}").toEnvInfo();
        // The NTP lists do not come from the ntp key: prod's "x" is ignored, and toEnvInfo sets
        // prod's three host names and wanda's two addresses by name.
        assertEquals(Arrays.asList(
                new EnvInfo.Env("prod", "P", Collections.singletonList("http://127.0.0.1"),
                        Arrays.asList("ts.vendor.example", "cn.pool.ntp.org", "pool.ntp.org")),
                new EnvInfo.Env("wanda", "W", Collections.<String>emptyList(), Arrays.asList("10.0.5.55", "10.0.5.56"))),
                info.getEnvList());
        // The incomplete device is dropped; "normal_device" matches any model.
        assertEquals(Arrays.asList(new EnvInfo.Device("*", "*", "*", "*", "*", "mac"), new EnvInfo.Device("*", "X1", "*", "*", "*", "sn")),
                info.getSupportDevices());

        MissingFieldException missing = assertThrows(MissingFieldException.class, () -> parse(Environment.Companion.serializer(),
                "{'nodes': [{'name_en': 'a', 'name_cn': 'A'}], 'supported_devices': []}"));
        // The assertion's failure text is the exception message itself, so a failure shows which
        // field was reported instead of base_url.
        assertTrue(missing.getMessage(), missing.getMessage().contains("base_url"));
        // supported_devices is required; an environment with only nodes fails to parse.
        assertThrows(MissingFieldException.class, () -> parse(Environment.Companion.serializer(), "{'nodes': []}"));
    }
}
