package com.welmevio.welmevio_sdr
