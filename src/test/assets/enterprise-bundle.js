// served from the network, never from assets
