// Stand-in for the SDN controller's API: client of the controller's admin REST service.
package com.hp.sdn.misc;

import com.hp.util.ip.IpAddress;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;

public interface AdminRest {

    URI uri(IpAddress address, String path);

    String login() throws IOException;

    /* uploads a file */
    ResponseData post(String token, URI uri, Header[] headers, InputStream body) throws IOException;

    /* sends a JSON action */
    ResponseData post(String token, URI uri, byte[] body) throws IOException;
}
