// Stand-in for the AdColony mediation adapter class (a key for network extras).
package com.jirbo.adcolony;

public class AdColonyAdapter {
}
