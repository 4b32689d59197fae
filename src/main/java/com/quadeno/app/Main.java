/*
 * Entry class; every behavior comes from MMFRuntime, since no members are added.
 */
package com.quadeno.app;

import Runtime.MMFRuntime;

public class Main extends MMFRuntime {
}
