/*
 * Creating HandlerService is enough to make it ask the module for its status; the test waits until
 * a "30 00" request arrives and then destroys the service.
 */
package com.example.soyal007.a727cm_io;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The service's timer task asks the module for its status as soon as it is created. */
public class HandlerServiceTest extends ModuleTestBase {
    @Test
    public void createdServiceRequestsStatus() throws Exception {
        ServiceController<HandlerService> service = Robolectric.buildService(HandlerService.class).create();
        waitFor(() -> module.requests.contains("30 00"));
        service.destroy();
    }
}
